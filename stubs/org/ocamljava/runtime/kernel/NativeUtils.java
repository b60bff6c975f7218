// Stand-in for the runtime's string access.
package org.ocamljava.runtime.kernel;

import org.ocamljava.runtime.values.Value;

public final class NativeUtils {

  // Byte i of s, from 0 to 255.
  public static long caml_string_get(final Value s, final long i) throws Fail.Exception {
    if (i < 0 || i >= s.sizeBytes())
      Fail.raise(Value.createBlock(0, AbstractNativeRunner.getGlobal("caml_exn_Invalid_argument"),
          Value.createString("index out of bounds")));
    return s.toString().charAt((int) i);
  }

}
