package com.allezo.io;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter that indents each line by a number of tabs, which increaseTab and decreaseTab
 * change.
 */
public class TabWriter extends PrintWriter
{
  public TabWriter(Writer out) {
    this(out, false);
  }

  public TabWriter(Writer out, boolean autoFlush) {
    super(out, autoFlush);
    autoFlush_ = autoFlush;
  }

  /** Lines started after this call are indented one tab deeper. */
  public void increaseTab() {
    tabs_++;
  }

  /** Lines started after this call are indented one tab less. */
  public void decreaseTab() {
    if (tabs_ > 0)
      tabs_--;
  }

  /** Sets the separator that println writes. */
  public void setLineSeparator(String lineSeparator) {
    lineSeparator_ = lineSeparator;
  }

  /** Writes two characters. */
  public void write(char c1, char c2) {
    write(c1);
    write(c2);
  }

  public void write(int c) {
    synchronized (lock) {
      indent();
      super.write(c);
    }
  }

  public void write(char[] buf, int off, int len) {
    if (len <= 0)
      return;
    synchronized (lock) {
      indent();
      super.write(buf, off, len);
    }
  }

  public void write(String s, int off, int len) {
    if (len <= 0)
      return;
    synchronized (lock) {
      indent();
      super.write(s, off, len);
    }
  }

  public void println() {
    synchronized (lock) {
      super.write(lineSeparator_, 0, lineSeparator_.length());
      lineStart_ = true;
      if (autoFlush_)
        flush();
    }
  }

  /** Writes the tabs when the next character starts a line. */
  private void indent() {
    if (lineStart_) {
      lineStart_ = false;
      for (int i = 0; i < tabs_; i++)
        super.write('\t');
    }
  }

  private final boolean autoFlush_;
  private String lineSeparator_ = System.getProperty("line.separator");
  private int tabs_;
  private boolean lineStart_ = true;
}
