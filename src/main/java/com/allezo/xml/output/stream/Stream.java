package com.allezo.xml.output.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The character stream that outputs write markup and text to. This base class writes to a
 * Writer, which does the encoding; ByteStream writes encoded bytes itself.
 */
public class Stream {
  /**
   * @param writer the writer the characters go to
   * @param out the stream under the writer, or null
   */
  public Stream(Writer writer, OutputStream out) {
    writer_ = writer;
    out_ = out;
  }

  /** Gets the byte stream written to, or null when only a Writer is known. */
  public OutputStream getOutputStream() {
    return out_;
  }

  /** Prints an ASCII character. */
  public void printSmallByte(int c) throws IOException {
    writer_.write(c);
  }

  /** Prints an ASCII character count times. */
  public void printSmallBytes(int c, int count) throws IOException {
    for (int i = 0; i < count; i++)
      printSmallByte(c);
  }

  /** Prints any character; a surrogate pair is printed by two calls. */
  public void printChar(char c) throws IOException {
    writer_.write(c);
  }

  /** Prints the first length characters. */
  public void printChars(char[] chars, int length) throws IOException {
    writer_.write(chars, 0, length);
  }

  public void printString(String s) throws IOException {
    writer_.write(s);
  }

  public void flush() throws IOException {
    writer_.flush();
  }

  private final Writer writer_;
  private final OutputStream out_;
}
