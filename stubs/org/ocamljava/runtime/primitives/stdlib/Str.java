// Stand-in for the runtime's string primitives.
package org.ocamljava.runtime.primitives.stdlib;

import org.ocamljava.runtime.values.Value;

public final class Str {

  public static Value caml_string_equal(final Value s1, final Value s2) {
    return s1.equals(s2) ? Value.ONE : Value.ZERO;
  }

}
