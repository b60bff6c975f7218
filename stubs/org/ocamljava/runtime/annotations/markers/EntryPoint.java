// Stand-in for the runtime's marker of a program's runner class.
package org.ocamljava.runtime.annotations.markers;

public @interface EntryPoint {
  boolean standalone();

  // The modules the runner initializes, in link order.
  String[] linkedClasses();
}
