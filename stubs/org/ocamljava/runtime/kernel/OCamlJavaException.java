// Stand-in for the runtime's base of the exceptions a program raises.
package org.ocamljava.runtime.kernel;

public class OCamlJavaException extends Exception {

  public OCamlJavaException(final String message) {
    super(message);
  }

}
