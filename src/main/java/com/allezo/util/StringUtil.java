package com.allezo.util;

import java.util.StringTokenizer;

/**
 * String helpers: padding, replacing and splitting.
 */
public class StringUtil
{
  /**
   * Pads a number on the left with '0' up to the given width.
   */
  public static String fillupLeft(int n, int width)
  {
    return fillupLeft(n, width, '0');
  }

  /**
   * Pads a number on the left with c up to the given width.
   */
  public static String fillupLeft(int n, int width, char c)
  {
    return fillupLeft(String.valueOf(n), width, c);
  }

  /**
   * Pads s on the left with c up to the given width; a longer s is returned as is.
   */
  public static String fillupLeft(String s, int width, char c)
  {
    StringBuffer sb = new StringBuffer(width);
    for (int i = s.length(); i < width; i++)
      sb.append(c);
    return sb.append(s).toString();
  }

  /**
   * Pads s on the right with spaces up to the given width; a longer s is returned as is.
   */
  public static String fillupRight(String s, int width)
  {
    StringBuffer sb = new StringBuffer(width).append(s);
    while (sb.length() < width)
      sb.append(' ');
    return sb.toString();
  }

  /**
   * Replaces every occurrence of oldText in s by newText.
   */
  public static String replace(String s, String oldText, String newText)
  {
    int i = s.indexOf(oldText);
    if (i == -1)
      return s;
    StringBuffer sb = new StringBuffer(s.length() + 16);
    int start = 0;
    for (; i != -1; i = s.indexOf(oldText, start)) {
      sb.append(s, start, i).append(newText);
      start = i + oldText.length();
    }
    return sb.append(s.substring(start)).toString();
  }

  /**
   * Splits s at each character of delimiters; empty parts are dropped.
   */
  public static String[] split(String s, String delimiters)
  {
    StringTokenizer st = new StringTokenizer(s, delimiters);
    String[] parts = new String[st.countTokens()];
    for (int i = 0; i < parts.length; i++)
      parts[i] = st.nextToken();
    return parts;
  }
}
