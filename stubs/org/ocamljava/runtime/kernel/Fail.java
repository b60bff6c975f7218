// Stand-in for the runtime's raising of OCaml exceptions.
package org.ocamljava.runtime.kernel;

import org.ocamljava.runtime.values.Value;

public final class Fail {

  // exn is a block whose field 0 is the exception's identity, a block holding its name.
  public static void raise(final Value exn) throws Exception {
    throw new Exception(exn);
  }

  // Carries the raised value; the message is the exception's name, e.g. "Not_found".
  public static final class Exception extends OCamlJavaException {
    public final Value value;

    public Exception(final Value value) {
      super(value.get0().get0().toString());
      this.value = value;
    }
  }

}
