/*
 * Implements interruptible sections driven by two shared flags. break_1010 raises the exception
 * built from Sys global slot 30, or only records it while protection is on. protect_1012 runs a
 * closure with breaks deferred and raises any break that arrived once it finishes. unprotect_1014
 * lifts protection around a closure. entry must run before any of these, since all three read
 * GLOBALS; the method handles are resolved during class initialisation through the Linkage cache.
 */
package pack;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import ocaml.stdlib.Sys;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Exec implements OCamlJavaModule {
  /**
   * An empty block with tag 0.
   */
  private static Value CONSTANTS = createConstants();
  /**
   * Stays null until entry runs, so calling any closure earlier fails on the first field access.
   */
  public static Value GLOBALS = null;
  /**
   * Resolved once while the class initialises; a failed lookup throws the stored LinkageError
   * here.
   */
  public static final MethodHandle break_1010 = breakHandle();
  public static final MethodHandle protect_1012 = protectHandle();
  public static final MethodHandle unprotect_1014 = unprotectHandle();

  public static Value createConstants() {
    return Value.createBlock(0);
  }

  // Field 3 of GLOBALS is the "protected" flag, field 2 the "pending break" flag.
  public static Value break_1010(Value unused) throws Fail.Exception, Fatal.Exception {
    final Value globals = GLOBALS;
    // Flags hold ZERO or ONE.
    if (globals.get3().get0().asLong() != 0) {
      // inside a protected section: only remember the break
      globals.get2().set0(Value.ONE);
      return Value.UNIT;
    }
    // The raise always exits, so the return after it only satisfies the compiler.
    Fail.raise(Value.createBlock(0, Sys.GLOBALS.get(30)));
    return Value.UNIT;
  }

  /**
   * Returns ZERO rather than the result of f when it enters protection itself.
   */
  public static Value protect_1012(Value f) throws Fail.Exception, Fatal.Exception {
    try {
      final Value globals = GLOBALS;
      // Already protected, so this is a nested call: f runs directly and the outer call handles
      // any break.
      if (globals.get3().get0().asLong() != 0) {
        return NativeApply.apply(f, Value.ZERO);
      }
      globals.get3().set0(Value.ONE);
      // If a break is already pending on entry, f is skipped entirely and the break is raised
      // below.
      if (globals.get2().get0().asLong() == 0) {
        NativeApply.apply(f, Value.ZERO);
      }
      globals.get3().set0(Value.ZERO);
      if (globals.get2().get0().asLong() == 0) {
        return Value.ZERO;
      }
      // a break arrived while protected: clear it and raise now
      globals.get2().set0(Value.ZERO);
      Fail.raise(Value.createBlock(0, Sys.GLOBALS.get(30)));
      return Value.UNIT;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Returns UNIT when it lifts protection, otherwise the result of f.
   */
  public static Value unprotect_1014(Value f) throws Fail.Exception, Fatal.Exception {
    try {
      final Value globals = GLOBALS;
      if (globals.get3().get0().asLong() != 0) {
        globals.get3().set0(Value.ZERO);
        // A break deferred by the enclosing protect is raised here, before f runs, with protection
        // already off.
        if (globals.get2().get0().asLong() != 0) {
          globals.get2().set0(Value.ZERO);
          Fail.raise(Value.createBlock(0, Sys.GLOBALS.get(30)));
        }
        NativeApply.apply(f, Value.ZERO);
        // Protection is restored so the enclosing protect_1012 sees the same state it set.
        globals.get3().set0(Value.ONE);
        return Value.UNIT;
      }
      return NativeApply.apply(f, Value.ZERO);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Slot layout: 0 protect, 1 unprotect, 2 pending-break cell, 3 protected cell, 4 break. Each
   * flag is a one-field block, so every closure mutates the same cell.
   */
  public static Value entry() throws Fail.Exception, Fatal.Exception {
    final Value globals = GLOBALS = AbstractNativeRunner.createGlobal("Exec", 5);
    globals.set2(Value.createBlock(0, Value.ZERO));
    globals.set3(Value.createBlock(0, Value.ZERO));
    globals.set4(Value.createClosure(break_1010));
    globals.set0(Value.createClosure(protect_1012));
    globals.set1(Value.createClosure(unprotect_1014));
    return Value.ZERO;
  }

  /**
   * The unchecked cast lets a checked Throwable pass through without wrapping; the declared
   * RuntimeException return is never produced.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static MethodHandle breakHandle() {
  // resolve once and cache in linkage cell 0
  Linkage cell = Linkage.cells.get(0);
  if (cell == null) {
    try {
      cell = Linkage.keep(0, java.lang.invoke.MethodHandles.lookup().findStatic(Exec.class, "break_1010", handleType()), null);
    } catch (ReflectiveOperationException e) {
      cell = Linkage.keep(0, null, Linkage.failure(e));
    }  catch (LinkageError e) {  cell = Linkage.keep(0, null, e); }
  }
  // Either returns the cached handle or rethrows the cached error, so a failed lookup fails the
  // same way on every call.
  return ((MethodHandle) cell.get());
  }

  /**
   * Shared signature of all three functions: one Value in, one Value out.
   */
  private static MethodType handleType() {
    Class<?>[] parameterTypes = { Value.class };
    return MethodType.methodType(Value.class, parameterTypes);
  }

  private static MethodHandle protectHandle() {
  // resolve once and cache in linkage cell 1
  Linkage cell = Linkage.cells.get(1);
  if (cell == null) {
    try {
      cell = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Exec.class, "protect_1012", handleType()), null);
    } catch (ReflectiveOperationException e) {
      cell = Linkage.keep(1, null, Linkage.failure(e));
    }  catch (LinkageError e) {  cell = Linkage.keep(1, null, e); }
  }
  return ((MethodHandle) cell.get());
  }

  private static MethodHandle unprotectHandle() {
  // resolve once and cache in linkage cell 2
  Linkage cell = Linkage.cells.get(2);
  if (cell == null) {
    try {
      cell = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(Exec.class, "unprotect_1014", handleType()), null);
    } catch (ReflectiveOperationException e) {
      cell = Linkage.keep(2, null, Linkage.failure(e));
    }  catch (LinkageError e) {  cell = Linkage.keep(2, null, e); }
  }
  return ((MethodHandle) cell.get());
  }

/**
 * Caches either a resolved value or the LinkageError that resolving it produced, one cell per
 * index (three in all).
 */
private static final class Linkage {
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

  final LinkageError error;
  final Object value;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int index, Object value, LinkageError error) {
    // The first writer wins; a thread that loses the race returns the stored result and discards
    // its own.
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }

  Object get() {
    if (error != null)
      throw error;
    return value;
  }

  /**
   * Invokes the bootstrap and accepts only a CallSite whose target type equals boot[2]. Errors
   * pass through unchanged and other throwables are wrapped in BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object... boot) {

    try {
      Object r = bootstrap.invokeWithArguments(boot);
      if (!(r instanceof CallSite))
        throw new ClassCastException();
      if (!((CallSite) r).getTarget().type().equals(boot[2]))
        throw new WrongMethodTypeException();
      return r;
    } catch (Error e) {
      throw e;
    }  catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  static Object constant(MethodHandle bootstrap, Object... boot) {
    try {
      // The bootstrap must take at least two parameters, the first being a Lookup.
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
      // The identity handle for the class in boot[2] casts the bootstrap result, throwing if it
      // does not match.
      MethodHandle cast = MethodHandles.identity((Class<?>) boot[2]);
      return cast.invoke(bootstrap.invokeWithArguments(boot));
    } catch (Error e) {
      throw e;
    }  catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Maps a reflective failure to the matching linkage error; for example, NoSuchMethodException
   * becomes NoSuchMethodError. A cause that is already a LinkageError is returned as is.
   */
  static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError)
      return (LinkageError) e.getCause();

    LinkageError error = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException)
      error = new IllegalAccessError(e.getMessage());
    if (e instanceof NoSuchMethodException)
      error = new NoSuchMethodError(e.getMessage());
    if (e instanceof NoSuchFieldException)
      error = new NoSuchFieldError(e.getMessage());
    error.initCause(e.getCause() == null ? e : e.getCause());
    return error;
  }

  /**
   * Same unchecked rethrow as rethrow.
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
  }
}
}
