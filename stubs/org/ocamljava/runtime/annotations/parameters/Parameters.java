// Stand-in for the runtime's reader of launch parameters. It needs no launch setting, so the
// parameters stream may be null and is not read.
package org.ocamljava.runtime.annotations.parameters;

import java.io.InputStream;
import java.io.PrintStream;

import org.ocamljava.runtime.parameters.NativeParameters;

public final class Parameters {

  public static NativeParameters fromStream(final InputStream parameters, final String[] args,
      final InputStream in, final PrintStream out, final PrintStream err, final boolean embedded,
      final String jarName, final Class<?> mainClass) {
    return new NativeParameters(in, out, err);
  }

}
