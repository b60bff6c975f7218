// Stand-in for the OCaml library module Int64.
package ocaml.stdlib;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Int64 implements OCamlJavaModule {
  public static Value entry() {
    return Value.ZERO;
  }
}
