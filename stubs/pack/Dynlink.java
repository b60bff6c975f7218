// Stand-in for the program's module Dynlink: its code is not part of these sources.
package pack;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Dynlink implements OCamlJavaModule {
  public static Value entry() {
    return Value.ZERO;
  }
}
