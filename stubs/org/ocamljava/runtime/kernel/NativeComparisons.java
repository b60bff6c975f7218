// Stand-in for the runtime's comparisons.
package org.ocamljava.runtime.kernel;

import org.ocamljava.runtime.values.Value;

public final class NativeComparisons {

  // Physical equality: the same integer or the same block.
  public static boolean equalValues(final Value a, final Value b) {
    return a == b || (a.getRawValue() & 1) == 1 && a.getRawValue() == b.getRawValue();
  }

  // On integers.
  public static boolean greaterEqualValue(final Value a, final Value b) {
    return a.getRawValue() >= b.getRawValue();
  }

}
