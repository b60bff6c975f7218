// Stand-in for the runtime's structural comparison.
package org.ocamljava.runtime.primitives.stdlib;

import org.ocamljava.runtime.values.Value;

public final class Compare {

  public static Value caml_equal(final Value a, final Value b) {
    return a.equals(b) ? Value.ONE : Value.ZERO;
  }

}
