/*
 * Checks that ReaderInputStream splits each char from the Reader into two bytes, low byte first,
 * and holds a half-read char over to the next read.
 */
package com.allezo.tokenizer;

import static org.junit.Assert.*;

import java.io.StringReader;
import org.junit.Test;

public class ReaderInputStreamTest {
  @Test
  public void splitsCharsLowByteFirstAndKeepsTheHighByteOfAnOddRead() throws Exception {
    ReaderInputStream in = new ReaderInputStream(new StringReader("A\u0142c"));
    byte[] b = new byte[8];
    assertEquals(3, in.read(b, 0, 3));
    assertArrayEquals(new byte[] { 0x41, 0, 0x42 }, java.util.Arrays.copyOf(b, 3));
    // The held byte 0x01 comes first, then "c" as 0x63 0x00; only 3 bytes remain, so asking for 7
    // returns 3.
    assertEquals(3, in.read(b, 0, 7));
    assertArrayEquals(new byte[] { 0x01, 0x63, 0 }, java.util.Arrays.copyOf(b, 3));
    assertEquals(-1, in.read(b, 0, 8));
  }

  @Test
  public void readsOneByteAtATimeAndStaysAtTheEnd() throws Exception {
    ReaderInputStream in = new ReaderInputStream(new StringReader("AB"));
    byte[] b = new byte[2];
    assertEquals(0x41, in.read());
    // This one-byte read gets the high byte of "A", which was left over after read() returned its
    // low byte.
    assertEquals(1, in.read(b, 0, 1));
    assertEquals(0, b[0]);
    assertEquals(2, in.read(b, 0, 2));
    assertArrayEquals(new byte[] { 0x42, 0 }, b);
    assertEquals(-1, in.read());
    assertEquals(-1, in.read());
  }
}
