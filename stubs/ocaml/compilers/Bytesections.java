// Stand-in for the OCaml library module Bytesections.
package ocaml.compilers;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Bytesections implements OCamlJavaModule {
  public static Value entry() {
    return Value.ZERO;
  }
}
