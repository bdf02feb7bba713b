/*
 * Treats a charset as able to print exactly the chars up to one inclusive upper bound.
 */
package com.allezo.io.encoding;

import com.allezo.io.Encoding;

/**
 * Encoding that depends only on a single number.
 */
public final class SimpleEncoding
extends Encoding
{

   public SimpleEncoding(String name, String javaName, int lastPrintable)
   {
      super(name, javaName);
      lastPrintable_ = lastPrintable;
   }

   public boolean isPrintable(char c)
   {
      // With a bound of 0xFF, 0xFF prints and 0x100 does not.
      return c <= lastPrintable_;
   }

   private int lastPrintable_;
}
