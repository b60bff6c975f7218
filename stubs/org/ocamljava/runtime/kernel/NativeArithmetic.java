// Stand-in for the runtime's arithmetic on raw (tagged) integers.
package org.ocamljava.runtime.kernel;

public final class NativeArithmetic {

  public static long incrint(final long raw) {
    return raw + 2;
  }

  public static long decrint(final long raw) {
    return raw - 2;
  }

  public static long subint(final long a, final long b) {
    return a - b + 1;
  }

}
