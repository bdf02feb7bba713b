/*
 * Decides which characters ISO-8859-2 can print, using a boolean table indexed by char value that
 * a static block fills once when the class loads. isPrintable accepts ASCII directly, rejects
 * anything above the highest listed code point without touching the table, and looks up everything
 * in between. Any char inside the table's range that the block leaves unset counts as unprintable.
 */
package com.allezo.io.encoding;

import com.allezo.io.Encoding;

/**
 * Latin-2 character encoding.
 */
public class Latin2Encoding
extends Encoding
{

   public Latin2Encoding()
   {
      // Passes the charset's two names to Encoding, in the same name-then-Java-name order the
      // other encodings in this package use.
      super("ISO-8859-2", "ISO8859_2");
   }

   /**
    * Check if the character is printable in this encoding.
    */
   @Override
   public boolean isPrintable(char c)
   {
      // The short-circuit order matters: chars above MAX would index past the table. For example,
      // 0x0041 passes the first test, 0x00A0 is found set in the table, 0x00A1 is in range but
      // unset so it gives false, and 0x0300 exceeds MAX and gives false.
      return
         c < 0x80 ||
         (c <= MAX && isPrintable_[c]);
   }

   /**
    * Highest code point marked printable; the table is sized from it, so adding a higher entry
    * means raising this value too.
    */
   private static final int MAX = 0x02DD;
   /**
    * Declared before the static block so the array exists when the block fills it, since static
    * initializers run in textual order.
    */
   private static final boolean[] isPrintable_ = new boolean[MAX+1];
   static {
      // printable ASCII range
      for (int i=0; i<0x80; i++) {
         isPrintable_[i] = true;
      }

      // printable latin-2 range
      isPrintable_[0x00A0] = true;
      isPrintable_[0x00A4] = true;
      isPrintable_[0x00A7] = true;
      isPrintable_[0x00A8] = true;
      isPrintable_[0x00AD] = true;
      isPrintable_[0x00B0] = true;
      isPrintable_[0x00B4] = true;
      isPrintable_[0x00B8] = true;
      isPrintable_[0x00C1] = true;
      isPrintable_[0x00C2] = true;
      isPrintable_[0x00C4] = true;
      isPrintable_[0x00C7] = true;
      isPrintable_[0x00C9] = true;
      isPrintable_[0x00CB] = true;
      isPrintable_[0x00CD] = true;
      isPrintable_[0x00CE] = true;
      isPrintable_[0x00D3] = true;
      isPrintable_[0x00D4] = true;
      isPrintable_[0x00D6] = true;
      isPrintable_[0x00D7] = true;
      isPrintable_[0x00DA] = true;
      isPrintable_[0x00DC] = true;
      isPrintable_[0x00DD] = true;
      isPrintable_[0x00DF] = true;
      isPrintable_[0x00E1] = true;
      isPrintable_[0x00E2] = true;
      isPrintable_[0x00E4] = true;
      isPrintable_[0x00E7] = true;
      isPrintable_[0x00E9] = true;
      isPrintable_[0x00EB] = true;
      isPrintable_[0x00ED] = true;
      isPrintable_[0x00EE] = true;
      isPrintable_[0x00F3] = true;
      isPrintable_[0x00F4] = true;
      isPrintable_[0x00F6] = true;
      isPrintable_[0x00F7] = true;
      isPrintable_[0x00FA] = true;
      isPrintable_[0x00FC] = true;
      isPrintable_[0x00FD] = true;

      // Entries from here on are code points above 0xFF, which this encoding still reaches through
      // its own byte values.
      isPrintable_[0x0102] = true;
      isPrintable_[0x0103] = true;
      isPrintable_[0x0104] = true;
      isPrintable_[0x0105] = true;
      isPrintable_[0x0106] = true;
      isPrintable_[0x0107] = true;
      isPrintable_[0x010C] = true;
      isPrintable_[0x010D] = true;
      isPrintable_[0x010E] = true;
      isPrintable_[0x010F] = true;
      isPrintable_[0x0110] = true;
      isPrintable_[0x0111] = true;
      isPrintable_[0x0118] = true;
      isPrintable_[0x0119] = true;
      isPrintable_[0x011A] = true;
      isPrintable_[0x011B] = true;

      isPrintable_[0x0139] = true;
      isPrintable_[0x013A] = true;
      isPrintable_[0x013D] = true;
      isPrintable_[0x013E] = true;
      isPrintable_[0x0141] = true;
      isPrintable_[0x0142] = true;
      isPrintable_[0x0143] = true;
      isPrintable_[0x0144] = true;
      isPrintable_[0x0147] = true;
      isPrintable_[0x0148] = true;
      isPrintable_[0x0150] = true;
      isPrintable_[0x0151] = true;

      isPrintable_[0x0154] = true;
      isPrintable_[0x0155] = true;
      isPrintable_[0x0158] = true;
      isPrintable_[0x0159] = true;
      isPrintable_[0x015A] = true;
      isPrintable_[0x015B] = true;
      isPrintable_[0x015E] = true;
      isPrintable_[0x015F] = true;
      isPrintable_[0x0160] = true;
      isPrintable_[0x0161] = true;
      isPrintable_[0x0162] = true;
      isPrintable_[0x0163] = true;
      isPrintable_[0x0164] = true;
      isPrintable_[0x0165] = true;
      isPrintable_[0x016E] = true;
      isPrintable_[0x016F] = true;
      isPrintable_[0x0170] = true;
      isPrintable_[0x0171] = true;

      isPrintable_[0x0179] = true;
      isPrintable_[0x017A] = true;
      isPrintable_[0x017B] = true;
      isPrintable_[0x017C] = true;
      isPrintable_[0x017D] = true;
      isPrintable_[0x017E] = true;

      // The last entry equals MAX, so the table's top slot is used.
      isPrintable_[0x02C7] = true;
      isPrintable_[0x02D8] = true;
      isPrintable_[0x02D9] = true;
      isPrintable_[0x02DB] = true;
      isPrintable_[0x02DD] = true;
   }
}
