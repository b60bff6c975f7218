// Stand-in for the OCaml library module String: only sub.
package ocaml.stdlib;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class String implements OCamlJavaModule {

  // The len bytes of s from ofs on, as a new string.
  public static Value sub_1024(final Value s, final Value ofs, final Value len) throws Fail.Exception {
    final java.lang.String text = s.toString();
    final int start = (int) ofs.asLong();
    final int count = (int) len.asLong();
    if (start < 0 || count < 0 || start > text.length() - count)
      Fail.raise(Value.createBlock(0, AbstractNativeRunner.getGlobal("caml_exn_Invalid_argument"),
          Value.createString("String.sub")));
    return Value.createString(text.substring(start, start + count));
  }

  public static Value entry() {
    return Value.ZERO;
  }
}
