// Stand-in for the runtime's marker of a compiled OCaml module.
package org.ocamljava.runtime.annotations.markers;

public @interface CompiledModule {
}
