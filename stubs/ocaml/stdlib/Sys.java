// Stand-in for the OCaml library module Sys: only the Break exception.
package ocaml.stdlib;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Sys implements OCamlJavaModule {
  public static Value GLOBALS;

  public static Value entry() {
    // Slot 30 is the identity of the Break exception.
    GLOBALS = AbstractNativeRunner.createGlobal("Sys", 31);
    GLOBALS.set(30, Value.createBlock(0, Value.createString("Sys.Break")));
    return Value.ZERO;
  }
}
