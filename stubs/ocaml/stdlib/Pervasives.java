// Stand-in for the OCaml library module Pervasives: the standard channels and their closing.
package ocaml.stdlib;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.primitives.stdlib.Io;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Pervasives implements OCamlJavaModule {
  public static Value GLOBALS;

  // Flushes and closes ch, ignoring errors.
  public static Value close_out_noerr_1192(final Value ch) {
    try {
      ((Flushable) ch.asCustom()).flush();
    } catch (IOException | RuntimeException e) {
    }
    return close_in_noerr_1244(ch);
  }

  // Closes ch, ignoring errors.
  public static Value close_in_noerr_1244(final Value ch) {
    try {
      ((Closeable) ch.asCustom()).close();
    } catch (IOException | RuntimeException e) {
    }
    return Value.UNIT;
  }

  public static Value entry() throws Fail.Exception {
    // Slot 22 is the standard input channel, slot 23 the standard output channel.
    final Value globals = GLOBALS = AbstractNativeRunner.createGlobal("Pervasives", 24);
    globals.set(22, Io.caml_ml_open_descriptor_in(Value.ZERO));
    globals.set(23, Io.caml_ml_open_descriptor_out(Value.ONE));
    return Value.ZERO;
  }
}
