/*
 * Reports every char printable except high surrogates 0xD800 through 0xDBFF; low surrogates pass.
 */
package com.allezo.io.encoding;

import com.allezo.io.Encoding;

/**
 * Unicode character encoding.
 */
public class UnicodeEncoding
extends Encoding
{

   public UnicodeEncoding(String name, String javaName)
   {
      super(name, javaName);
   }

   public boolean isPrintable(char c)
   {
      return c < 0xd800 || c > 0xdbff;
   }
}
