// Stand-in for the runtime's launch parameters: the program's standard streams.
package org.ocamljava.runtime.parameters;

import java.io.InputStream;
import java.io.PrintStream;

public final class NativeParameters {
  public final InputStream in;
  public final PrintStream out;
  public final PrintStream err;

  public NativeParameters(final InputStream in, final PrintStream out,
      final PrintStream err) {
    this.in = in;
    this.out = out;
    this.err = err;
  }

}
