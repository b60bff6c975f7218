// Stand-in for the OCaml library module Symtable.
package ocaml.compilers;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Symtable implements OCamlJavaModule {
  public static Value entry() {
    return Value.ZERO;
  }
}
