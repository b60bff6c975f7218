// Stand-in for the OCaml library module Genlex.
package ocaml.stdlib;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Genlex implements OCamlJavaModule {
  public static Value entry() {
    return Value.ZERO;
  }
}
