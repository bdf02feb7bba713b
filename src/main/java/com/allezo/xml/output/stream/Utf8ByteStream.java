/*
 * Encodes each char as UTF-8 into the ByteStream buffer: one byte below 0x80, two below 0x800,
 * four for a surrogate pair, otherwise three. A high surrogate is held in highSurrogate_ until the
 * next call supplies its low surrogate.
 */
package com.allezo.xml.output.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A ByteStream that encodes characters in UTF-8.
 */
public class Utf8ByteStream extends ByteStream {
  public Utf8ByteStream(OutputStream out) {
    super(out);
  }

  public void printChar(char c) throws IOException {
    if (c < 0x80) {
      printByte((byte) c);
    } else if (c < 0x800) {
      printByte((byte) (0xc0 | (c >> 6)));
      printByte((byte) (0x80 | (c & 0x3f)));
    } else if (c >= 0xd800 && c <= 0xdbff) {
      // The high surrogate waits for the low one that the next call brings.
      highSurrogate_ = c;
    } else if (c >= 0xdc00 && c <= 0xdfff && highSurrogate_ != 0) {
      // For example, high 0xd83d and low 0xde00 give (0x3d << 10) + 0x200 + 0x10000 = 0x1f600.
      int ucs4 = ((highSurrogate_ - 0xd800) << 10) + (c - 0xdc00) + 0x10000;
      // Clearing the field lets the next high surrogate start a new pair.
      highSurrogate_ = 0;
      printByte((byte) (0xf0 | (ucs4 >> 18)));
      printByte((byte) (0x80 | ((ucs4 >> 12) & 0x3f)));
      printByte((byte) (0x80 | ((ucs4 >> 6) & 0x3f)));
      printByte((byte) (0x80 | (ucs4 & 0x3f)));
    } else {
      printByte((byte) (0xe0 | (c >> 12)));
      printByte((byte) (0x80 | ((c >> 6) & 0x3f)));
      printByte((byte) (0x80 | (c & 0x3f)));
    }
  }

  private char highSurrogate_;
}
