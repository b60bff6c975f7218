// Stand-in for the runtime's interface of compiled OCaml modules.
package org.ocamljava.runtime.kernel;

public interface OCamlJavaModule {
}
