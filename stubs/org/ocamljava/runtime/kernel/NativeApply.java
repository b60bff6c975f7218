// Stand-in for the runtime's application of closures, one argument at a time.
package org.ocamljava.runtime.kernel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.LinkedList;

import org.ocamljava.runtime.values.Value;

public final class NativeApply {
  // Code of a partial application: an arity-1 closure holding the function (or the partial
  // application before it) in slot 2 and one argument in slot 3.
  private static final MethodHandle COLLECT;

  static {
    try {
      COLLECT = MethodHandles.lookup().findStatic(NativeApply.class, "collect",
          MethodType.methodType(Value.class, Value.class, Value.class));
    } catch (ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public static Value apply(final Value f, final Value x) throws Fail.Exception, Fatal.Exception {
    return f.get1().asLong() == 1 ? call(f, x) : partial(f, x);
  }

  private static Value partial(final Value f, final Value x) {
    final Value closure = Value.createClosure(4).setClosure(COLLECT);
    closure.set2(f);
    closure.set3(x);
    return closure;
  }

  private static Value collect(final Value x, final Value env) throws Fail.Exception, Fatal.Exception {
    final LinkedList<Value> args = new LinkedList<>();
    args.add(x);
    Value f = env;
    while (f.get0().asCustom() == COLLECT) {
      args.addFirst(f.get3());
      f = f.get2();
    }
    return args.size() < f.get1().asLong() ? partial(env, x) : call(f, args.toArray(new Value[0]));
  }

  // A code that takes one parameter more than it has arguments gets the closure as the last one.
  private static Value call(final Value f, final Value... args) {
    final MethodHandle code = (MethodHandle) f.get0().asCustom();
    final Object[] params = Arrays.copyOf(args, code.type().parameterCount(), Object[].class);
    if (params.length > args.length) params[args.length] = f;
    try {
      return (Value) code.invokeWithArguments(params);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Throws t unchanged, checked or not.
  private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
    throw (T) t;
  }

}
