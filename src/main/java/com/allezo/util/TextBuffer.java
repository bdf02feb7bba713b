package com.allezo.util;

/**
 * Buffer which appends optimized for speed.
 * <p> This class is useful for parsing tasks since the text data is
 * accessed directly.
 * <p> To use this class, create a TextBuffer. Use append method to add
 * parts to the text, and call toString to get the result. If you need
 * to get just a part of the text, use {@link #getBuffer} to get access
 * to data array.
 *
 */
public class TextBuffer
{
   public TextBuffer()
   {
      this(64);
   }

   public TextBuffer(int initialCapacity)
   {
      text_ = new char[initialCapacity];
   }

   public void append(String s)
   {
      append(s, 0, s.length());
   }

   /**
    * Capacity may grow before getChars rejects an invalid range. length_ changes only after a
    * successful copy.
    */
   public void append(String s, int off, int len)
   {
      int newlength = length_ + len;
      if (newlength > text_.length) expandCapacity(newlength);
      s.getChars(off, off + len, text_, length_);
      length_ = newlength;
   }

   public void append(StringBuffer s)
   {
      append(s, 0, s.length());
   }

   public void append(StringBuffer s, int off, int len)
   {
      int newlength = length_ + len;
      if (newlength > text_.length) expandCapacity(newlength);
      s.getChars(off, off + len, text_, length_);
      length_ = newlength;
   }

   public void append(TextBuffer t)
   {
      int newlength = length_ + t.length_;
      if (newlength > text_.length) expandCapacity(newlength);
      System.arraycopy(t.text_, 0, text_, length_, t.length_);
      length_ = newlength;
   }

   public void append(char c)
   {
      try {
      // length_++ takes effect before the store throws.
      text_[length_++] = c;
      } catch (ArrayIndexOutOfBoundsException e) {
         // Undoes that increment, then asks for one more slot, which doubles the capacity.
         expandCapacity(--length_ + 1);
         text_[length_++] = c;
      }
   }

   public void append(char[] c)
   {
      append(c, 0, c.length);
   }

   public void append(char[] c, int off, int len)
   {
      int newlength = length_ + len;
      if (newlength > text_.length) expandCapacity(newlength);
      System.arraycopy(c, off, text_, length_, len);
      length_ = newlength;
   }

   private void expandCapacity(int newLength)
   {
      // From 64, needing 65 gives 128, and needing 200 gives 200. From capacity 0, doubling gives
      // 0 and newLength is used.
      int newCapacity = text_.length * 2;
      if (newLength > newCapacity) newCapacity = newLength;
      char[] newText = new char[newCapacity];
      // Only the live chars are copied.
      System.arraycopy(text_, 0, newText, 0, length_);
      text_ = newText;
   }

   public void clear()
   {
      // Keeps the array, so capacity is not released.
      length_ = 0;
   }

   public int length()
   {
      return length_;
   }

   /**
    * Negative lengths throw. Growing past capacity reallocates.
    */
   public void setLength(int length)
   {
      if (length < 0) {
         throw new StringIndexOutOfBoundsException(length);
      }
      if (length > text_.length) {
         expandCapacity(length);
      }
      length_ = length;
   }

   public char[] getBuffer()
   {
      // Returns the live array, not a copy. Only indexes below length() are valid, and the
      // reference goes stale after any growth.
      return text_;
   }

   public char charAt(int i)
   {
      return text_[i];
   }

   public boolean equalsString(String s)
   {
      // Compares only the live chars, never the spare capacity.
      int length = length_;
      if (length_ != s.length()) return false;
      char[] c = text_;
      for (int i=0; i<length; i++) {
         if (c[i] != s.charAt(i)) return false;
      }
      return true;
   }

   public String toString()
   {
      return new String(text_, 0, length_);
   }

   private int length_;
   private char[] text_;
}
