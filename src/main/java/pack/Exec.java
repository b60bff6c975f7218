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
  private static Value CONSTANTS = createConstants();
  public static Value GLOBALS = null;
  public static final MethodHandle break_1010 = breakHandle();
  public static final MethodHandle protect_1012 = protectHandle();
  public static final MethodHandle unprotect_1014 = unprotectHandle();

  public static Value createConstants() {
    return Value.createBlock(0);
  }

  // Field 3 of GLOBALS is the "protected" flag, field 2 the "pending break" flag.
  public static Value break_1010(Value unused) throws Fail.Exception, Fatal.Exception {
    Value r0000, r0001, r0002, r0003, r0004, r0005, r0006, r0007, r0008, r0009;
    long l000a;
    r0000 = Sys.GLOBALS;
    r0001 = GLOBALS;
    r0002 = r0001.get3();
    r0003 = r0002.get0();
    l000a = r0003.asLong();
    // Flags hold ZERO or ONE; only the low 32 bits are tested.
    if ((int) l000a != 0) {
      // inside a protected section: only remember the break
      r0004 = r0001.get2();
      r0005 = Value.ONE;
      r0004.set0(r0005);
      r0006 = Value.UNIT;
      return r0006;
    }
    r0007 = r0000.get(30);
    r0008 = Value.createBlock(0, r0007);
    Fail.raise(r0008);
    r0009 = Value.UNIT;
    return r0009;
  }

  public static Value protect_1012(Value f) throws Fail.Exception, Fatal.Exception {
    try {
      Value r000a, r000b, r000c, r000d, r0010, r0011, r0013, r0014, r0015, r0016, r0017, r0018, r0019, r001a, r001b, r001c;
      long l001e, l001f;
      r000a = Sys.GLOBALS;
      r000b = GLOBALS;
      r000c = r000b.get3();
      r000d = r000c.get0();
      l001e = r000d.asLong();
      // Nested call: protection is already on, so just run f and return its result; the outer call
      // deals with any pending break.
      if ((int) l001e != 0) {
        Value arg;
        arg = f;
        r001c = NativeApply.apply(f, Value.ZERO);
        return r001c;
      }
      // Protection goes on before f runs, so a break during f is recorded instead of raised.
      r000b.get3().set0(Value.ONE);
      r0010 = r000b.get2();
      r0011 = r0010.get0();
      l001f = r0011.asLong();
      // f is skipped if a break is already pending.
      if ((int) l001f == 0) {
        NativeApply.apply(f, Value.ZERO);
      }
      r0013 = r000b.get3();
      // Protection is cleared before the pending check, so the flag is off when the break is
      // raised. The outermost call returns ZERO, not f's result.
      r0013.set0(Value.ZERO);
      r0014 = r000b.get2();
      r0015 = r0014.get0();
      l001f = r0015.asLong();
      if ((int) l001f == 0) {
        r0016 = Value.ZERO;
        return r0016;
      }
      // a break arrived while protected: clear it and raise now
      r0017 = Value.ZERO;
      r0018 = r000b.get2();
      r0018.set0(r0017);
      r0019 = r000a.get(30);
      r001a = Value.createBlock(0, r0019);
      Fail.raise(r001a);
      r001b = Value.UNIT;
      return r001b;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static Value unprotect_1014(Value f) throws Fail.Exception, Fatal.Exception {
    try {
      Value r001e, r001f, r0020, r0021, r0022, r0023, r0024, r0025, r0026, r0027, r0028, r0029, r002b;
      long l0030, l0031;
      r001e = Sys.GLOBALS;
      r001f = GLOBALS;
      r0020 = r001f.get3();
      r0021 = r0020.get0();
      l0030 = r0021.asLong();
      // Protection is dropped while f runs and set back afterwards; this path returns UNIT, not
      // f's result.
      if ((int) l0030 != 0) {
        r001f.get3().set0(Value.ZERO);
        r0022 = r001f.get2();
        r0023 = r0022.get0();
        l0031 = r0023.asLong();
        // A recorded break is raised before f runs, and f is then not called.
        if ((int) l0031 != 0) {
          r001f.get2().set0(Value.ZERO);
          r0028 = r001e.get(30);
          r0029 = Value.createBlock(0, r0028);
          Fail.raise(r0029);
        }
        Value arg;
        arg = f;
        r0024 = NativeApply.apply(f, Value.ZERO);
        r0025 = r001f.get3();
        r0026 = Value.ONE;
        r0025.set0(r0026);
        r0027 = Value.UNIT;
        return r0027;
      }
      Value arg0;
      arg0 = f;
      r002b = NativeApply.apply(f, Value.ZERO);
      return r002b;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static Value entry() throws Fail.Exception, Fatal.Exception {
    Value r0031, r0032, r0033, r0034, r0035, r0036, r0037, r0038, r0039, r003a, r003b, r003c, r003d, r003e, r003f;
    // Five fields: 0 protect, 1 unprotect, 2 pending cell, 3 protected cell, 4 break. Both cells
    // are one-field blocks starting at ZERO. The three functions read GLOBALS, which stays null
    // until this runs.
    r0031 = AbstractNativeRunner.createGlobal("Exec", 5);
    GLOBALS = r0031;
    r0032 = r0031;
    r0033 = Value.ZERO;
    r0034 = Value.createBlock(0, r0033);
    r0032.set2(r0034);
    r0035 = r0031;
    r0036 = Value.ZERO;
    r0037 = Value.createBlock(0, r0036);
    r0035.set3(r0037);
    r0038 = r0031;
    r0039 = Value.createClosure(break_1010);
    r0038.set4(r0039);
    r003a = Sys.GLOBALS;
    r003b = r003a.get3();
    r003c = r0031;
    r003d = Value.createClosure(protect_1012);
    r003c.set0(r003d);
    r003e = r0031;
    r003f = Value.createClosure(unprotect_1014);
    r003e.set1(r003f);
    return Value.ZERO;
  }

  /**
   * Throws t unchanged, checked or not, without declaring it; the return type only lets callers
   * write "throw rethrow(t)".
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
  return ((MethodHandle) cell.get());
  }

  private static MethodType handleType() {
    // One Value in, Value out, the signature of all three functions; findStatic fails if one
    // changes.
    Class<?>[] parameterTypes = { Value.class };
    MethodType mt = MethodType.methodType(Value.class, parameterTypes);
    return mt;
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

private static final class Linkage {
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

  final LinkageError error;
  final Object value;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int index, Object value, LinkageError error) {
    // compareAndSet lets the first stored result win; a thread that loses the race gets back the
    // winner's handle or error, never its own.
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }

  Object get() {
    // A failed lookup is cached, so every later get throws that same error instead of retrying.
    if (error != null)
      throw error;
    return value;
  }

  static Object site(MethodHandle bootstrap, Object... boot) {

    try {
      Object r = bootstrap.invokeWithArguments(boot);
      if (!(r instanceof CallSite))
        throw new ClassCastException();
      // boot[2] holds the expected method type; a call site whose target type differs is rejected.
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
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
      // Identity over boot[2]'s class acts as a checked cast; a wrong result type fails here and
      // is reported as BootstrapMethodError.
      MethodHandle cast = MethodHandles.identity((Class<?>) boot[2]);
      return cast.invoke(bootstrap.invokeWithArguments(boot));
    } catch (Error e) {
      throw e;
    }  catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  static LinkageError failure(ReflectiveOperationException e) {
    // A LinkageError cause is returned as is; otherwise each reflective exception maps to its
    // matching linkage error, e.g. NoSuchMethodException to NoSuchMethodError, with
    // IncompatibleClassChangeError for the rest.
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

  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
  }
}
}
