// Stand-in for the OCaml library module Datarepr.
package ocaml.compilers;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Datarepr implements OCamlJavaModule {
  public static Value entry() {
    return Value.ZERO;
  }
}
