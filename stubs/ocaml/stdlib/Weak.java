// Stand-in for the OCaml library module Weak.
package ocaml.stdlib;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Weak implements OCamlJavaModule {
  public static Value entry() {
    return Value.ZERO;
  }
}
