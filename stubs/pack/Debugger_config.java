// Stand-in for the program's module Debugger_config: its code is not part of these sources.
package pack;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Debugger_config implements OCamlJavaModule {
  public static Value entry() {
    return Value.ZERO;
  }
}
