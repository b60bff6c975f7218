// Stand-in for the runtime's fatal errors; nothing here raises one.
package org.ocamljava.runtime.kernel;

public final class Fatal {

  public static final class Exception extends OCamlJavaException {
    public Exception(final String message) {
      super(message);
    }
  }

}
