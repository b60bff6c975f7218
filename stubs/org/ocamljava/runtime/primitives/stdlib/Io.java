// Stand-in for the runtime's channels: a channel is a custom value holding the running runner's
// standard input (descriptor 0), output (1) or error (2) stream.
package org.ocamljava.runtime.primitives.stdlib;

import java.io.Closeable;

import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.parameters.NativeParameters;
import org.ocamljava.runtime.values.Value;

/**
 * Opens only descriptors 0, 1 and 2, raising Sys_error on any other, unlike OCaml, which opens a
 * channel on any descriptor.
 */
public final class Io {

  public static Value caml_ml_open_descriptor_in(final Value fd) throws Fail.Exception {
    return open(fd);
  }

  public static Value caml_ml_open_descriptor_out(final Value fd) throws Fail.Exception {
    return open(fd);
  }

  private static Value open(final Value fd) throws Fail.Exception {
    final NativeParameters parameters = AbstractNativeRunner.currentParameters();
    final long descr = fd.asLong();
    final Closeable stream = descr == 0 ? parameters.in : descr == 1 ? parameters.out : descr == 2 ? parameters.err : null;
    if (stream == null)
      Fail.raise(Value.createBlock(0, AbstractNativeRunner.getGlobal("caml_exn_Sys_error"),
          Value.createString("Bad file descriptor")));
    return Value.createCustom(stream);
  }

}
