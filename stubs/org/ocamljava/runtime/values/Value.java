// Stand-in for the runtime's OCaml values: tagged integers, blocks, strings, closures and custom
// values (code pointers, channels).
package org.ocamljava.runtime.values;

import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Value {
  private static final int CLOSURE_TAG = 247;
  private static final int STRING_TAG = 252;

  public static final Value ZERO = createLong(0);
  public static final Value ONE = createLong(1);
  public static final Value UNIT = ZERO;

  // An integer n has the odd raw value 2n + 1; every other value has raw value 2, so that asLong()
  // of a block is 1.
  private final long raw;
  private final int tag;
  // Blocks and closures: their fields, seen from index base on (offset views share the array).
  private final Value[] fields;
  private final int base;
  private final byte[] bytes;
  private final Object custom;

  private Value(final long raw, final int tag, final Value[] fields, final int base,
      final byte[] bytes, final Object custom) {
    this.raw = raw;
    this.tag = tag;
    this.fields = fields;
    this.base = base;
    this.bytes = bytes;
    this.custom = custom;
  }

  // integers

  public static Value createLong(final long n) {
    return createFromRawLong(2 * n + 1);
  }

  public static Value createFromRawLong(final long raw) {
    return new Value(raw, 0, null, 0, null, null);
  }

  public long asLong() {
    return raw >> 1;
  }

  public long getRawValue() {
    return raw;
  }

  // blocks

  public static Value createBlock(final int tag, final Value... fields) {
    return new Value(2, tag, fields, 0, null, null);
  }

  public Value get(final int i) {
    return fields[base + i];
  }

  public Value get0() {
    return get(0);
  }

  public Value get1() {
    return get(1);
  }

  public Value get2() {
    return get(2);
  }

  public Value get3() {
    return get(3);
  }

  public Value get6() {
    return get(6);
  }

  public Value get7() {
    return get(7);
  }

  public void set(final int i, final Value v) {
    fields[base + i] = v;
  }

  public void set0(final Value v) {
    set(0, v);
  }

  public void set1(final Value v) {
    set(1, v);
  }

  public void set2(final Value v) {
    set(2, v);
  }

  public void set3(final Value v) {
    set(3, v);
  }

  public void set4(final Value v) {
    set(4, v);
  }

  public void set5(final Value v) {
    set(5, v);
  }

  public void set6(final Value v) {
    set(6, v);
  }

  public void set7(final Value v) {
    set(7, v);
  }

  // strings: one byte a character

  public static Value createString(final String s) {
    return new Value(2, STRING_TAG, null, 0, s.getBytes(StandardCharsets.ISO_8859_1), null);
  }

  public long sizeBytes() {
    return bytes.length;
  }

  // closures: slot 0 the code, slot 1 the arity; the environment follows, from slot 2 after an
  // arity-1 code and from slot 3 after a longer one

  public static Value createClosure(final MethodHandle code) {
    return createClosure(code, code.type().parameterCount());
  }

  public static Value createClosure(final MethodHandle code, final int arity) {
    return createClosure(arity == 1 ? 2 : 3).setClosure(code, arity);
  }

  public static Value createClosure(final int size) {
    final Value[] fields = new Value[size];
    Arrays.fill(fields, ZERO);
    return new Value(2, CLOSURE_TAG, fields, 0, null, null);
  }

  public Value setClosure(final MethodHandle code) {
    return setClosure(code, 1);
  }

  public Value setClosure(final MethodHandle code, final int arity) {
    set0(createCustom(code));
    set1(createLong(arity));
    return this;
  }

  // Slot index stays the infix header; offset(index + 1) is then an arity-1 closure of code.
  public Value setInfix(final MethodHandle code, final int index) {
    set(index + 1, createCustom(code));
    set(index + 2, ONE);
    return this;
  }

  public Value offset(final int n) {
    return new Value(2, tag, fields, base + n, null, null);
  }

  // custom values

  public static Value createCustom(final Object custom) {
    return new Value(2, 0, null, 0, null, custom);
  }

  public Object asCustom() {
    return custom;
  }

  // Structural equality: integers by value, strings by bytes, blocks by tag and fields, custom
  // values by identity.
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof Value)) return false;
    final Value v = (Value) o;
    if (fields == null || v.fields == null)
      return fields == v.fields && raw == v.raw && custom == v.custom && Arrays.equals(bytes, v.bytes);
    if (tag != v.tag || fields.length - base != v.fields.length - v.base) return false;
    for (int i = 0; i < fields.length - base; i++)
      if (!get(i).equals(v.get(i))) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return (int) raw;
  }

  // A string's text, one character a byte.
  @Override
  public String toString() {
    return bytes == null ? super.toString() : new String(bytes, StandardCharsets.ISO_8859_1);
  }

}
