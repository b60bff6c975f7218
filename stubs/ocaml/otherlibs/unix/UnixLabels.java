// Stand-in for the OCaml library module UnixLabels.
package ocaml.otherlibs.unix;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class UnixLabels implements OCamlJavaModule {
  public static Value entry() {
    return Value.ZERO;
  }
}
