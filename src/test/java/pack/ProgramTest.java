/*
 * Each test starts the program the way it starts itself, with in-memory streams, then calls module
 * functions taken by slot from GLOBALS and applies curried closures one argument at a time. Output
 * and Input only record flush and close calls, so tests can check which streams the program
 * flushed or closed. The static calls and nested fields are shared between the test bodies and the
 * static closure methods that the runtime calls back; start resets calls after startup.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.values.Value;

// Starts the program as it starts itself, then calls its modules' functions through GLOBALS.
public class ProgramTest {

  /**
   * flush and close only set flags and leave the byte buffer open, so a test can later check
   * whether the program flushed or closed this stream.
   */
  static final class Output extends PrintStream {
    boolean flushed, closed;

    Output() {
      super(new ByteArrayOutputStream());
    }

    @Override
    public void flush() {
      flushed = true;
    }

    @Override
    public void close() {
      closed = true;
    }
  }

  /**
   * An empty input whose close only records the call.
   */
  static final class Input extends ByteArrayInputStream {
    boolean closed;

    Input() {
      super(new byte[0]);
    }

    @Override
    public void close() {
      closed = true;
    }
  }

  private final Input in = new Input();
  private final Output out = new Output();
  private final Output err = new Output();
  /**
   * These are static because the closure code methods are static; start resets calls, but nested
   * keeps its last value.
   */
  private static int calls;
  private static Value nested;

  @Before
  public void start() throws Exception {
    // Runs startup with this test's streams before anything else, then zeroes calls so startup
    // work is not counted.
    ocamljavaMain.mainScripting(new String[0], new HashMap<>(), in, out, err);
    calls = 0;
  }

  /**
   * Applies one argument at a time, so apply(g, a, b) is NativeApply.apply(NativeApply.apply(g,
   * a), b); with no arguments f itself is returned.
   */
  private static Value apply(final Value f, final Value... args) throws Exception {
    Value result = f;
    for (final Value arg : args) result = NativeApply.apply(result, arg);
    return result;
  }

  /**
   * name must be a static method of this class taking and returning one Value, or findStatic
   * throws.
   */
  private static Value code(final String name) throws Exception {
    return Value.createClosure(MethodHandles.lookup().findStatic(ProgramTest.class, name,
        MethodType.methodType(Value.class, Value.class)));
  }

  /**
   * Builds from the last element backwards, so list(1, 2) is block 0 (1, block 0 (2, ZERO)) and
   * list() is ZERO.
   */
  private static Value list(final long... elements) {
    Value list = Value.ZERO;
    for (int i = elements.length - 1; i >= 0; i--)
      list = Value.createBlock(0, Value.createLong(elements[i]), list);
    return list;
  }

  private static Value strings(final String... elements) {
    Value list = Value.ZERO;
    for (int i = elements.length - 1; i >= 0; i--)
      list = Value.createBlock(0, Value.createString(elements[i]), list);
    return list;
  }

  /**
   * Only a Fail.Exception whose message equals name passes; any other exception propagates out of
   * the test.
   */
  private static void assertRaises(final String name, final Value f, final Value... args) throws Exception {
    try {
      apply(f, args);
      fail(name + " expected");
    } catch (Fail.Exception e) {
      assertEquals(name, e.getMessage());
    }
  }

  // closure codes used by the break tests

  public static Value count(final Value unit) {
    calls++;
    return unit;
  }

  public static Value breakThenCount(final Value unit) throws Exception {
    apply(Exec.GLOBALS.get(4), unit);
    return count(unit);
  }

  public static Value breakThenUnprotect(final Value unit) throws Exception {
    apply(Exec.GLOBALS.get(4), unit);
    return apply(Exec.GLOBALS.get(1), code("count"));
  }

  public static Value protectNested(final Value unit) throws Exception {
    nested = apply(Exec.GLOBALS.get(0), code("answer"));
    return unit;
  }

  public static Value answer(final Value unit) {
    return Value.createLong(42);
  }

  @Test
  public void runnerInitializesModulesInOrderOnTheCallersStreams() throws Exception {
    // Slot 11 applied to slot 12 must close out and in but leave err open.
    apply(Primitives.GLOBALS.get(11), Primitives.GLOBALS.get(12));
    assertTrue(out.closed);
    assertTrue(in.closed);
    assertFalse(err.closed);
  }

  @Test
  public void breakIsRaisedOrHeldUntilProtectionEnds() throws Exception {
    final Value protect = Exec.GLOBALS.get(0);
    assertRaises("Sys.Break", Exec.GLOBALS.get(4), Value.UNIT);

    assertRaises("Sys.Break", protect, code("breakThenCount"));
    // calls is 1, so count ran after the inner break call and the break was only raised once the
    // protected closure finished.
    assertEquals(1, calls);
    assertEquals(Value.ZERO, Exec.GLOBALS.get(2).get0());
    assertEquals(Value.ZERO, apply(protect, code("count")));
    assertEquals(2, calls);

    // calls stays at 2, so the held break is raised before the slot 1 call runs count.
    assertRaises("Sys.Break", protect, code("breakThenUnprotect"));
    assertEquals(2, calls);

    // A protection started inside another returns its body's result, here 42.
    apply(protect, code("protectNested"));
    assertEquals(Value.createLong(42), nested);
  }

  @Test
  public void listHelpers() throws Exception {
    final Value g = Primitives.GLOBALS;
    // Expected: the first 2 is removed from [1;2;3;2], giving [1;3;2].
    assertEquals(list(1, 3, 2), apply(g.get(2), Value.createLong(2), list(1, 2, 3, 2)));
    assertEquals(Value.createLong(2), apply(g.get(3), Value.createLong(3), list(1, 2, 3)));
    assertRaises("Not_found", g.get(3), Value.createLong(4), list(1, 2, 3));
    assertEquals(list(1, 2), apply(g.get(4), Value.createLong(2), list(1, 2, 3)));
    assertEquals(list(1, 2, 3), apply(g.get(4), Value.createLong(5), list(1, 2, 3)));
    assertEquals(Value.createBlock(0, list(1, 2), list(3)), apply(g.get(5), Value.createLong(2), list(1, 2, 3)));
    // Splitting at n equal to the length leaves an empty second part.
    assertEquals(Value.createBlock(0, list(1, 2), list()), apply(g.get(5), Value.createLong(3), list(1, 2)));
    assertEquals(list(9, 1, 2), apply(g.get(6), Value.createLong(2), Value.createLong(9), list(2, 1, 2)));
  }

  @Test
  public void stringHelpers() throws Exception {
    final Value g = Primitives.GLOBALS;
    // Only spaces and tabs are stripped from the ends; the inner newline is kept.
    assertEquals(Value.createString("a b\n"), apply(g.get(7), Value.createString(" \ta b\n\t ")));
    assertEquals(Value.createString(""), apply(g.get(7), Value.createString(" \t ")));
    assertEquals(Value.ONE, apply(g.get(8), Value.createString("ab"), Value.createString("abc")));
    assertEquals(Value.ZERO, apply(g.get(8), Value.createString("ac"), Value.createString("abc")));
    assertEquals(Value.ONE, apply(g.get(8), Value.createString("abc"), Value.createString("abc")));
    assertEquals(Value.ZERO, apply(g.get(8), Value.createString("abcd"), Value.createString("abc")));
    // Empty fields between separators, and at both ends, are dropped.
    assertEquals(strings("a", "b"), apply(g.get(9), Value.createLong(','), Value.createString(",a,,b,")));
    assertEquals(strings("ab", "c"), apply(g.get(9), Value.createLong(' '), Value.createString("ab c")));
  }

  @Test
  public void channelsOnDescriptors() throws Exception {
    // Slot 10 opens descriptor 1 and slot 11 closes it, which must flush and close out but leave
    // in open.
    apply(Primitives.GLOBALS.get(11), apply(Primitives.GLOBALS.get(10), Value.ONE));
    assertTrue(out.flushed);
    assertTrue(out.closed);
    assertFalse(in.closed);
    assertRaises("Sys_error", Primitives.GLOBALS.get(10), Value.createLong(5));
  }
}
