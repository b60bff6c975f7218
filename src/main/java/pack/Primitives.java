/*
 * Implements OCaml list, string and channel helpers as static methods over runtime Value objects,
 * plus an entry method that publishes them as closures in this module's global block. Lists are
 * blocks with the head in field 0 and the tail in field 1, ending in ZERO; integers and characters
 * are tagged raw longs, where raw value 2n+1 stands for n. Recursive helpers read their captured
 * arguments from a closure block built by a wrapper (except, index, split_string), while
 * list_replace returns such a closure for the caller to apply to a list. Each function has a
 * MethodHandle field, resolved once during class initialization and cached in Linkage.cells; the
 * closures point at these handles. entry needs Pervasives.GLOBALS to be set before it runs.
 */
package pack;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import ocaml.stdlib.Pervasives;

import org.ocamljava.runtime.annotations.markers.CompiledModule;
import org.ocamljava.runtime.kernel.AbstractNativeRunner;
import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fatal;
import org.ocamljava.runtime.kernel.NativeArithmetic;
import org.ocamljava.runtime.kernel.NativeComparisons;
import org.ocamljava.runtime.kernel.NativeUtils;
import org.ocamljava.runtime.kernel.OCamlJavaModule;
import org.ocamljava.runtime.primitives.stdlib.Compare;
import org.ocamljava.runtime.primitives.stdlib.Io;
import org.ocamljava.runtime.primitives.stdlib.Str;
import org.ocamljava.runtime.values.Value;

@CompiledModule
public final class Primitives implements OCamlJavaModule {

	// module fields
	public static Value GLOBALS;
	private static Value CONSTANTS = createConstants();

	// initialization

	public static Value createConstants() {
		// Field 0 is a ([], []) pair that list_truncate2_1029 returns when the list runs out;
		// field 1 is the Out_of_range exception name that entry wraps.
		return Value.createBlock(0, Value.createBlock(0, Value.ZERO, Value.ZERO), Value.createString("Primitives.Out_of_range"));
	}

	// functions

	public static Value except_e_1013(final Value list, final Value env) throws Fail.Exception, Fatal.Exception {
		// Copies the list up to the first element structurally equal (caml_equal) to the element
		// in env slot 2 and drops that one element; the tail after it is shared, not copied. If
		// nothing matches, the result is a full copy. Example: element 2 and [1;2;3;2] give
		// [1;3;2].
		Value result = Value.UNIT;
		if (list.asLong() != 0L) {
			final Value tail = list.get1();
			final Value head = list.get0();
			Value filtered;
			if (Compare.caml_equal(env.get2(), head).asLong() != 0L) filtered = tail;
			else {
				filtered = Value.createBlock(0, head, except_e_1013(tail, env));
			}
			result = filtered;
		} else result = Value.ZERO;

		return result;
	}
	public static final MethodHandle except_e_1013 = handleExcept_e_1013();
    private static MethodHandle handleExcept_e_1013() {
    	// Lookup pattern shared by every handle: the cell is checked first, and on a miss the
    	// static method is found by name and type. A reflective failure is turned into a
    	// LinkageError and cached in place of the handle, so get() rethrows it. Because this runs
    	// in a static initializer, that error makes class initialization fail.
    	Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) try {
            // findStatic matches the name and MethodType exactly, so these must match the Java
            // method's signature.
            linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(Primitives.class, "except_e_1013", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(0, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(0, null, e);
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType typeTwoValues() {
		Class<?>[] parameterTypes = new Class<?>[] {
			Value.class,
			Value.class,
		};
		return MethodType.methodType(Value.class, parameterTypes);
	}

	/**
	 * Walks the list in a loop, carrying a tagged position in index, and returns the position of
	 * the first element equal (caml_equal) to env slot 3. Example: looking up 'c' in ['a';'b';'c']
	 * from index 0 returns 2.
	 */
	public static Value index_rec_1019(Value index, Value list, final Value env) throws Fail.Exception, Fatal.Exception {
		Value result = Value.UNIT;
		while (true) {
			if (list.asLong() == 0L) {
				// Reaching the empty list means there was no match: Not_found is raised as a block
				// wrapping the runtime's global exception.
				Fail.raise(Value.createBlock(0, AbstractNativeRunner.getGlobal("caml_exn_Not_found")));
				result = Value.UNIT;
				break;
			} else if (Compare.caml_equal(env.get3(), list.get0()).asLong() != 0L)
			{result = index;
			break;}
			else {
				// incrint works on the raw tagged form, so the position stays a valid tagged
				// integer.
				final Value nextIndex = Value.createFromRawLong(NativeArithmetic.incrint(index.getRawValue()));
				final Value nextList = list.get1();
				index = nextIndex;
				list = nextList;
				continue;
			}
		}

		return result;
	}
	public static final MethodHandle index_rec_1019 = handleIndex_rec_1019();
    private static MethodHandle handleIndex_rec_1019() {
    	Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) try {
            linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Primitives.class, "index_rec_1019", typeThreeValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(1, null, e);
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType typeThreeValues() {
		Class<?>[] parameterTypes = new Class<?>[] {
			Value.class,
			Value.class,
			Value.class,
		};
		return MethodType.methodType(Value.class, parameterTypes);
	}

	/**
	 * Same shape as except_e_1013, but it matches with NativeComparisons.equalValues against env
	 * slot 2 and puts env slot 3 in place of the first match, sharing the rest of the list.
	 * Example: element 'b', replacement 'x' and ['a';'b';'b'] give ['a';'x';'b'].
	 */
	public static Value repl_1041(final Value list, final Value env) throws Fail.Exception, Fatal.Exception {
		Value result = Value.UNIT;
		if (list.asLong() != 0L) {
			final Value tail = list.get1();
			final Value head = list.get0();
			Value replaced;
			if ( NativeComparisons.equalValues(head, env.get2())) {
				replaced = Value.createBlock(0, env.get3(), tail);
			} else replaced = Value.createBlock(0, head, repl_1041(tail, env));
			result = replaced;
		} else result = Value.ZERO;

		return result;
	}
	public static final MethodHandle repl_1041 = handleRepl_1041();
    private static MethodHandle handleRepl_1041() {
    	Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) try {
            linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(Primitives.class, "repl_1041", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(2, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value skip_sep_1059(Value cur, final Value env) throws Fail.Exception, Fatal.Exception {
		// skip consecutive separators, then continue splitting from there
		for (; cur.asLong() < env.get3().sizeBytes() && NativeUtils.caml_string_get(env.get3(), cur.asLong()) == env.get2().asLong(); ) {final Value next = Value.createFromRawLong(NativeArithmetic.incrint(cur.getRawValue())); cur = next;}
		// skip_sep reads the split closure through an env shifted by 4, so its slots 2 and 3 are
		// split's slots 6 and 7 (separator and string). offset(-4) restores the base that
		// split_1058 expects. The next field then starts at the first character that is not a
		// separator.
		return split_1058(cur, cur, env.offset(-4));
	}
	public static final MethodHandle skip_sep_1059 = handleSkip_sep_1059();
    private static MethodHandle handleSkip_sep_1059() {
    	Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) try {
            linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(Primitives.class, "skip_sep_1059", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(3, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(3, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	/**
	 * Scans from cur to the next separator or to the end of the string in env slot 7, emits the
	 * field from beg to cur, and lets skip_sep_1059 continue after the separator. Empty fields are
	 * dropped, so leading, trailing and repeated separators give no empty strings. Example: ',' on
	 * "a,,b" gives ["a";"b"]: 'a' ends at index 1, skip_sep moves from 2 past the second comma to
	 * 3, and "b" runs to the end at 4.
	 */
	public static Value split_1058(final Value beg, Value cur, final Value env) throws Fail.Exception, Fatal.Exception {
		while (true) {
			if (cur.asLong() >= env.get7().sizeBytes()) {
				// end of string: the last field, unless it is empty
				Value last;
				// beg >= cur only when nothing was scanned since the last separator, so an empty
				// last field, or an empty string, adds no element.
				if ( NativeComparisons.greaterEqualValue(beg, cur)) last = Value.ZERO;
				else {
					// The length cur - beg is computed with subint on the raw values, and the
					// result stays tagged.
					final Value field = ocaml.stdlib.String.sub_1024(env.get7(), beg, Value.createFromRawLong(NativeArithmetic.subint(cur.getRawValue(), beg.getRawValue())));
					last = Value.createBlock(0, field, Value.ZERO);
				}
				return last;
			}
			// Each character and the separator are compared as untagged longs; a match leaves the
			// loop with cur on the separator.
			if (NativeUtils.caml_string_get(env.get7(), cur.asLong()) == env.get6().asLong())
			{break;}
			else {final Value next = Value.createFromRawLong(NativeArithmetic.incrint(cur.getRawValue())); cur = next;}
		}

		Value result;
		if ( NativeComparisons.greaterEqualValue(beg, cur)) {
			// A separator right at beg gives no field; splitting just continues after it.
			final Value rest = skip_sep_1059(Value.createFromRawLong(NativeArithmetic.incrint(cur.getRawValue())), env.offset(4));
			result = rest;
		} else {
			final Value field = ocaml.stdlib.String.sub_1024(env.get7(), beg, Value.createFromRawLong(NativeArithmetic.subint(cur.getRawValue(), beg.getRawValue())));
			final Value rest = skip_sep_1059(Value.createFromRawLong(NativeArithmetic.incrint(cur.getRawValue())), env.offset(4));
			final Value cell = Value.createBlock(0, field, rest);
			result = cell;
		}

		return result;
	}
	public static final MethodHandle split_1058 = handleSplit_1058();
    private static MethodHandle handleSplit_1058() {
    	Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) try {
            linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(Primitives.class, "split_1058", typeThreeValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(4, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	/**
	 * Ignores its argument and always returns ZERO.
	 */
	public static Value nothing_1009(final Value param) throws Fail.Exception, Fatal.Exception {
		final Value result = Value.ZERO;
		return result;
	}
	public static final MethodHandle nothing_1009 = handleNothing_1009();
    private static MethodHandle handleNothing_1009() {
    	Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) try {
            linkage = Linkage.keep(5, MethodHandles.lookup().findStatic(Primitives.class, "nothing_1009", typeOneValue()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(5, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(5, null, e);
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType typeOneValue() {
		Class<?>[] parameterTypes = new Class<?>[] {
			Value.class,
		};
		return MethodType.methodType(Value.class, parameterTypes);
	}

	public static Value except_1010(final Value element, final Value list) throws Fail.Exception, Fatal.Exception {
		// A 3-slot closure carries the element in slot 2, where except_e_1013 reads it; the helper
		// is then called directly rather than through the closure.
		final Value env = Value.createClosure(3).setClosure(except_e_1013);
		env.set2(element);
		final Value result = except_e_1013(list, env);
		return result;
	}
	public static final MethodHandle except_1010 = handleExcept_1010();
    private static MethodHandle handleExcept_1010() {
    	Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) try {
            linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(Primitives.class, "except_1010", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(6, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value index_1016(final Value element, final Value list) throws Fail.Exception, Fatal.Exception {
		// Starts index_rec_1019 at position 0 (Value.ZERO) with the element in closure slot 3; a
		// missing element raises Not_found.
		final Value env = Value.createClosure(4).setClosure(index_rec_1019, 2);
		env.set3(element);
		final Value result = index_rec_1019(Value.ZERO, list, env);
		return result;
	}
	public static final MethodHandle index_1016 = handleIndex_1016();
    private static MethodHandle handleIndex_1016() {
    	Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) try {
            linkage = Linkage.keep(7, MethodHandles.lookup().findStatic(Primitives.class, "index_1016", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(7, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(7, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value list_truncate_1023(final Value count, final Value list) throws Fail.Exception, Fatal.Exception {
		// Returns a fresh copy of the first count elements, or of the whole list when it is
		// shorter. A negative count never counts down to 0 before the list ends, so it also copies
		// the whole list. Example: count 2 on [a;b;c] gives [a;b].
		Value result = Value.UNIT;
		// raw value 1 is the tagged integer 0
		if (count.getRawValue() != 1L) {if (list.asLong() != 0L) {
			final long remaining = NativeArithmetic.decrint(count.getRawValue());
			final Value tail = list.get1();
			final Value head = list.get0();
			final Value truncated = list_truncate_1023(Value.createFromRawLong(remaining), tail);
			final Value cell = Value.createBlock(0, head, truncated);
			result = cell;
		} else result = Value.ZERO;} else result = Value.ZERO;

		return result;
	}
	public static final MethodHandle list_truncate_1023 = handleList_truncate_1023();
    private static MethodHandle handleList_truncate_1023() {
    	Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) try {
            linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(Primitives.class, "list_truncate_1023", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(8, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(8, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value list_truncate2_1029(final Value count, final Value list) throws Fail.Exception, Fatal.Exception {
		// Splits the list after count elements into a (prefix, rest) pair: the prefix is copied
		// and rest is the original tail. Example: count 2 on [a;b;c] recurses down to count 0 on
		// [c], which gives ([], [c]), then ([b], [c]), then ([a;b], [c]).
		final Value CONST = CONSTANTS;
		Value result = Value.UNIT;
		if (count.getRawValue() != 1L) {
			// When the list ends before count reaches 0, the shared constant ([], []) block is
			// returned, so the prefix is the whole list and rest is empty; a negative count ends
			// here the same way.
			if (list.asLong() != 0L) {
				final long remaining = NativeArithmetic.decrint(count.getRawValue());
				final Value tail = list.get1();
				final Value split = list_truncate2_1029(Value.createFromRawLong(remaining), tail);
				final Value head = list.get0();
				final Value prefix = Value.createBlock(0, head, split.get0());
				final Value rest = split.get1();
				final Value pair = Value.createBlock(0, prefix, rest);
				result = pair;
			} else result = CONST.get0();

		} else {
			// Count 0 gives an empty prefix and the untouched list as rest.
			result = Value.createBlock(0, Value.ZERO, list);
		}

		return result;
	}
	public static final MethodHandle list_truncate2_1029 = handleList_truncate2_1029();
    private static MethodHandle handleList_truncate2_1029() {
    	Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) try {
            linkage = Linkage.keep(9, MethodHandles.lookup().findStatic(Primitives.class, "list_truncate2_1029", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(9, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(9, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value list_replace_1038(final Value element, final Value replacement) throws Fail.Exception, Fatal.Exception {
		// Walks no list: it returns a 4-slot closure over repl_1041 with the element in slot 2 and
		// the replacement in slot 3, and the caller supplies the list when applying it.
		final Value env = Value.createClosure(4).setClosure(repl_1041);
		env.set2(element);
		env.set3(replacement);
		return env;
	}
	public static final MethodHandle list_replace_1038 = handleList_replace_1038();
    private static MethodHandle handleList_replace_1038() {
    	Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) try {
            linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(Primitives.class, "list_replace_1038", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(10, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(10, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value is_space_1044(final Value ch) throws Fail.Exception, Fatal.Exception {
		// raw values 19 and 65 are the tagged characters '\t' and ' '
		Value isSpace;
		// Only tab and space match; newlines and other whitespace give ZERO. ONE and ZERO serve as
		// the true and false results.
		if (ch.getRawValue() != 19L && ch.getRawValue() != 65L) isSpace = Value.ZERO;
		else isSpace = Value.ONE;

		final Value result = isSpace;
		return result;
	}
	public static final MethodHandle is_space_1044 = handleIs_space_1044();
    private static MethodHandle handleIs_space_1044() {
    	Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) try {
            linkage = Linkage.keep(11, MethodHandles.lookup().findStatic(Primitives.class, "is_space_1044", typeOneValue()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(11, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(11, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value string_trim_1045(final Value str) throws Fail.Exception, Fatal.Exception {
		// Trims tabs and spaces from both ends using is_space_1044 and returns a String.sub of
		// what is left.
		final long length = str.sizeBytes();
		// ofs and last hold tagged (raw) integers
		long ofs = 1;
		// ofs >> 1 untags the index; the forward scan stops at the first non-space character or at
		// the length.
		for (; ofs >> 1 < length && is_space_1044(Value.createLong(NativeUtils.caml_string_get(str, ofs >> 1))).asLong() != 0L; ) {
			final long next = NativeArithmetic.incrint(ofs);
			ofs = next;
		}

		// length << 1 | 1 tags the length, and decrint moves it to the last index, still tagged;
		// for an empty string this is -1.
		long last = NativeArithmetic.decrint(length << 1 | 1L);
		// Tagged values order like the indices they stand for, so last >= ofs keeps the backward
		// scan from crossing the front one.
		for (; last >= ofs && is_space_1044(Value.createLong(NativeUtils.caml_string_get(str, last >> 1))).asLong() != 0L; ) {
			final long previous = NativeArithmetic.decrint(last); last = previous;}
		final Value start = Value.createFromRawLong(ofs);
		// Example: "  ab " has length 5; ofs stops at 2 ('a'), last starts at 4 and stops at 3
		// ('b'), so span is 1, count is 2, and the result is "ab". For "   ", ofs reaches 3 and
		// last stays at 2, so count is 0 and the result is empty.
		final Value span = Value.createFromRawLong(NativeArithmetic.subint(last, ofs));
		final Value count = Value.createFromRawLong(NativeArithmetic.incrint(span.getRawValue()));
		final Value result = ocaml.stdlib.String.sub_1024(str, start, count);
		return result;
	}
	public static final MethodHandle string_trim_1045 = handleString_trim_1045();
    private static MethodHandle handleString_trim_1045() {
    	Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) try {
            linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(Primitives.class, "string_trim_1045", typeOneValue()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(12, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(12, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value isprefix_1050(final Value s1, final Value s2) throws Fail.Exception, Fatal.Exception {
		// Returns 1 when s1 equals s2 or is a prefix of it, else 0; when s1 is shorter, it is
		// compared with the first length1 bytes of s2 taken by String.sub. An empty s1 is a prefix
		// of any string, and a longer s1 never is.
		final long length1 = s1.sizeBytes();
		final long length2 = s2.sizeBytes();
		long matches; if (length1 == length2 && Str.caml_string_equal(s1, s2).asLong() != 0L) matches = 1L;
		else if (length1 < length2 && Str.caml_string_equal(s1, ocaml.stdlib.String.sub_1024(s2, Value.ZERO, Value.createLong(length1))).asLong() != 0L) matches = 1L;
		else matches = 0L;

		final Value result = Value.createLong(matches);
		return result;
	}
	public static final MethodHandle isprefix_1050 = handleIsprefix_1050();
    private static MethodHandle handleIsprefix_1050() {
    	Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) try {
            linkage = Linkage.keep(13, MethodHandles.lookup().findStatic(Primitives.class, "isprefix_1050", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(13, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(13, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value split_string_1055(final Value sep, final Value str) throws Fail.Exception, Fatal.Exception {
		// An 8-slot closure holds split_1058 at its start and skip_sep_1059 as an infix entry,
		// with the separator in slot 6 and the string in slot 7; the two helpers reach each
		// other's view through env.offset(4) and offset(-4).
		final Value env = Value.createClosure(8).setClosure(split_1058, 2).setInfix(skip_sep_1059, 3);
		env.set6(sep);
		env.set7(str);
		// Both beg and cur start at index 0.
		final Value result = split_1058(Value.ZERO, Value.ZERO, env);
		return result;
	}
	public static final MethodHandle split_string_1055 = handleSplit_string_1055();
    private static MethodHandle handleSplit_string_1055() {
    	Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) try {
            linkage = Linkage.keep(14, MethodHandles.lookup().findStatic(Primitives.class, "split_string_1055", typeTwoValues()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(14, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(14, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value io_channel_of_descr_1067(final Value sock) throws Fail.Exception, Fatal.Exception {
		// Opens an input channel and an output channel on the same descriptor and returns the
		// triple (input, output, descriptor).
		final Value input = Io.caml_ml_open_descriptor_in(sock);
		final Value output = Io.caml_ml_open_descriptor_out(sock);
		return Value.createBlock(0, input, output, sock);
	}
	public static final MethodHandle io_channel_of_descr_1067 = handleIo_channel_of_descr_1067();
    private static MethodHandle handleIo_channel_of_descr_1067() {
    	Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) try {
            linkage = Linkage.keep(15, MethodHandles.lookup().findStatic(Primitives.class, "io_channel_of_descr_1067", typeOneValue()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(15, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(15, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value close_io_1069(final Value ch) throws Fail.Exception, Fatal.Exception {
		// The output is closed before the input, and the _noerr variants ignore errors, so a
		// failing close of one channel does not stop the other. The result is that of closing the
		// input, and the descriptor in field 2 is not read here.
		final Value output = ch.get1();
		final Value input = ch.get0();
		Pervasives.close_out_noerr_1192(output);
		final Value result = Pervasives.close_in_noerr_1244(input);
		return result;
	}
	public static final MethodHandle close_io_1069 = handleClose_io_1069();
    private static MethodHandle handleClose_io_1069() {
    	Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) try {
            linkage = Linkage.keep(16, MethodHandles.lookup().findStatic(Primitives.class, "close_io_1069", typeOneValue()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(16, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(16, null, e);
        }
        return (MethodHandle) linkage.get();
    }

	public static Value entry() throws Fail.Exception, Fatal.Exception {
		final Value CONST = CONSTANTS;
		// Creates the 14-slot global block and fills it: slot 1 holds the exception, slots 0, 2 to
		// 11 and 13 hold closures, and slot 12 holds a block of channel values.
		final Value globals = GLOBALS = AbstractNativeRunner.createGlobal("Primitives", 14);
		// the Out_of_range exception
		final Value exceptionName = CONST.get1();
		// The Out_of_range exception is a one-field block that holds its name from CONSTANTS.
		final Value exceptionBlock = Value.createBlock(0, exceptionName);
		globals.set1(exceptionBlock);
		// Two-argument functions are given an arity of 2 in createClosure, and one-argument
		// functions use the single-argument form.
		globals.set0(Value.createClosure(nothing_1009));
		globals.set2(Value.createClosure(except_1010, 2));
		globals.set3(Value.createClosure(index_1016, 2));
		globals.set4(Value.createClosure(list_truncate_1023, 2));
		globals.set5(Value.createClosure(list_truncate2_1029, 2));
		globals.set6(Value.createClosure(list_replace_1038, 2));
		globals.set(13, Value.createClosure(is_space_1044));
		globals.set7(Value.createClosure(string_trim_1045));
		globals.set(8, Value.createClosure(isprefix_1050, 2));
		globals.set(9, Value.createClosure(split_string_1055, 2));
		globals.set(10, Value.createClosure(io_channel_of_descr_1067));
		globals.set(11, Value.createClosure(close_io_1069));
		// Reads slots 22 and 23 of Pervasives.GLOBALS, so Pervasives must have run its entry
		// first; ZERO fills the third field.
		final Value standardChannels = Value.createBlock(0, Pervasives.GLOBALS.get(22), Pervasives.GLOBALS.get(23), Value.ZERO);
		globals.set(12, standardChannels);
		return Value.ZERO;
	}

	// infrastructure

    private static final class Linkage {
        /**
         * One cell for each function handle, indices 0 to 16; a cell stays null until its handle
         * method stores a Linkage.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);

        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int position, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when threads race, the first stored
            // Linkage wins and every caller returns that one.
            cells.compareAndSet(position, null, new Linkage(value, error));
            return cells.get(position);
        }
        Object get() {
            // A cached failure is rethrown on each call instead of a null handle being returned.
            if (error != null) throw error;
            return value;
        }
        
        static Object site(MethodHandle mh, Object... args) {
            try {
                // Runs a bootstrap handle with args and accepts the result only if it is a
                // CallSite whose target type equals args[2]. Errors pass through unchanged, and
                // any other Throwable is wrapped in a BootstrapMethodError.
                Object callsite = mh.invokeWithArguments(args);
                if (!(callsite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)callsite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle mh, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // is then passed through identity for the Class in args[2], which casts it to that
                // type.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> type = (Class<?>)args[2];
                return MethodHandles.identity(type).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException e) {
        	// A LinkageError cause is returned as it is; otherwise the kind of exception picks the
        	// matching error, with IncompatibleClassChangeError as the default.
        	if (e.getCause() instanceof LinkageError)
        		return (LinkageError)e.getCause();
        	LinkageError le = new IncompatibleClassChangeError(e.getMessage());
        	if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
        	if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
        	if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
        	// The original cause, or the exception itself when there is none, is kept as the cause
        	// of the new error.
        	le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

		/**
		 * Throws any Throwable, including checked ones, without declaring it: the cast to the type
		 * variable T is erased, so a checked exception passes out undeclared. The RuntimeException
		 * return value is never produced.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
    }
}
