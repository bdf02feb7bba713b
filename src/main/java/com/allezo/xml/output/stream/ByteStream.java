package com.allezo.xml.output.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A Stream that buffers encoded bytes and writes them to an OutputStream. Subclasses encode the
 * characters.
 */
public abstract class ByteStream extends Stream {
  protected ByteStream(OutputStream out) {
    super(null, out);
  }

  public void printByte(byte b) throws IOException {
    if (pos_ == buffer_.length)
      flushBuffer();
    buffer_[pos_++] = b;
  }

  public void printBytes(byte[] bytes) throws IOException {
    printBytes(bytes, 0, bytes.length);
  }

  public void printBytes(byte[] bytes, int offset, int length) throws IOException {
    if (length > buffer_.length - pos_) {
      flushBuffer();
      // A block larger than the buffer goes straight to the stream.
      if (length > buffer_.length) {
        getOutputStream().write(bytes, offset, length);
        return;
      }
    }
    System.arraycopy(bytes, offset, buffer_, pos_, length);
    pos_ += length;
  }

  /** Prints an ASCII character as one byte; callers also pass other characters, which are encoded. */
  public void printSmallByte(int c) throws IOException {
    if (c < 0x80)
      printByte((byte) c);
    else printChar((char) c);
  }

  public abstract void printChar(char c) throws IOException;

  public void printChars(char[] chars, int length) throws IOException {
    for (int i = 0; i < length; i++)
      printChar(chars[i]);
  }

  public void printString(String s) throws IOException {
    int length = s.length();
    for (int i = 0; i < length; i++)
      printChar(s.charAt(i));
  }

  public void flush() throws IOException {
    flushBuffer();
    getOutputStream().flush();
  }

  private void flushBuffer() throws IOException {
    getOutputStream().write(buffer_, 0, pos_);
    pos_ = 0;
  }

  private final byte[] buffer_ = new byte[8192];
  private int pos_;
}
