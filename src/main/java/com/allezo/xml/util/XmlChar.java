package com.allezo.xml.util;

/**
 * Character classes of XML 1.0.
 */
public class XmlChar {
  /** True for the XML whitespace characters: space, tab, CR and LF. */
  public static boolean isSpace(int c) {
    return c == 0x20 || c == 0x9 || c == 0xd || c == 0xa;
  }

  /** True for a character that XML 1.0 allows (production Char). */
  public static boolean isValid(int c) {
    return c == 0x9 || c == 0xa || c == 0xd
      || (c >= 0x20 && c <= 0xd7ff)
      || (c >= 0xe000 && c <= 0xfffd)
      || (c >= 0x10000 && c <= 0x10ffff);
  }

  /** True for a character beyond the basic plane, which takes a surrogate pair. */
  public static boolean isSupplemental(int c) {
    return c >= 0x10000 && c <= 0x10ffff;
  }

  /** The high surrogate of a supplemental character. */
  public static char highSurrogate(int c) {
    return (char) (((c - 0x10000) >> 10) + 0xd800);
  }

  /** The low surrogate of a supplemental character. */
  public static char lowSurrogate(int c) {
    return (char) (((c - 0x10000) & 0x3ff) + 0xdc00);
  }
}
