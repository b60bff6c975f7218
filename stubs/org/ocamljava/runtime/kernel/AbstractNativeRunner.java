// Stand-in for the runtime's runner: it holds a program's parameters and globals, and runs its
// modules on the calling thread.
package org.ocamljava.runtime.kernel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.ocamljava.runtime.parameters.NativeParameters;
import org.ocamljava.runtime.values.Value;

public abstract class AbstractNativeRunner {
  // The runner executed last; the static members below work on its globals and streams.
  private static AbstractNativeRunner current;

  private final NativeParameters parameters;
  private final Map<String, Value> globals;
  private Map bindings;
  private int globalsInited;
  protected Value result;

  protected AbstractNativeRunner(final NativeParameters parameters) {
    this.parameters = parameters;
    this.globals = new HashMap<>();
  }

  protected AbstractNativeRunner(final AbstractNativeRunner copy) {
    this.parameters = copy.parameters;
    this.globals = new HashMap<>(copy.globals);
  }

  public abstract AbstractNativeRunner copy();

  protected abstract void moduleMain();

  // Counts the modules whose entry() has returned.
  protected final void incrGlobalsInited() {
    globalsInited++;
  }

  // Global "caml_exn_" + name is the exception's identity: a block holding its name.
  public final void registerPredefinedException(final String name) {
    globals.put("caml_exn_" + name, Value.createBlock(0, Value.createString(name)));
  }

  // This runner's streams become the program's standard ones; what a module throws reaches the
  // caller unchanged.
  public final void execute() {
    current = this;
    moduleMain();
  }

  public final void executeWithBindings(final Map bindings) {
    this.bindings = bindings;
    execute();
  }

  public final Value getResult() {
    return result;
  }

  public static Value createGlobal(final String name, final int size) {
    final Value[] fields = new Value[size];
    Arrays.fill(fields, Value.ZERO);
    final Value global = Value.createBlock(0, fields);
    current.globals.put(name, global);
    return global;
  }

  public static Value getGlobal(final String name) {
    return current.globals.get(name);
  }

  public static NativeParameters currentParameters() {
    return current.parameters;
  }

}
