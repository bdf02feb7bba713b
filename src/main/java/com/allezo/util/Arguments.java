/*
 * Walks a program's arguments with a cursor, after first replacing each argument of the form @name
 * with the whitespace-separated tokens read from that resource or file. The constructor validates
 * and expands everything once. After that, next, consume and startsWith read or peek at pos_, and
 * hasMore bounds each read by length_. Unreadable argument files and missing or non-numeric values
 * surface as BadArgException.
 */
package com.allezo.util;

import com.allezo.io.FileUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Arguments
{
   public Arguments(String[] args)
      throws BadArgException
   {
      this(args, null);
   }

   public Arguments(String[] args, Object owner)
      throws BadArgException
   {
      owner_ = owner;
      // A null array is treated as no arguments.
      args_ = (args != null) ? args : new String[0];
      length_ = args_.length;
      for (int i=0; i<length_; i++) {
         if (args_[i] == null) {
            throw new IllegalArgumentException(
               "argument " + i + " is null");
         }

         if (args_[i].length() == 0) {
            throw new IllegalArgumentException(
               "argument " + i + " has zero length");
         }

         // A lone "@" stays an ordinary argument. After expansion, slot i holds the first inserted
         // token, so i-- makes the loop check it again. That lets a file name further @files, and
         // an empty file simply removes the slot.
         if (args_[i].charAt(0) == '@' && args_[i].length() > 1) {
            insertArgumentFile(i);
            i--;
         }
      }
   }

   private void insertArgumentFile(int i)
      throws BadArgException
   {
      InputStream in = null;
      String file = args_[i].substring(1);
      // Lookup order is the system class path, then resources relative to the owner's class, then
      // a plain file path.
      try {
         in = ClassLoader.getSystemResourceAsStream(file);
         if (in == null && owner_ != null) {
            in = owner_.getClass().getResourceAsStream(file);
         }
         if (in == null) {
            in = new FileInputStream(file);
         }

         String[] addArgs = readArguments(in);

         // The @ argument is dropped and the tokens take its place. For example, [a, @f, b] with f
         // holding "x y" gives 3+2-1=4 slots: [a, x, y, b].
         String[] args = new String[length_ + addArgs.length - 1];
         System.arraycopy(args_, 0, args, 0, i);
         System.arraycopy(addArgs, 0, args, i, addArgs.length);
         System.arraycopy(
            args_, i+1, args, i+addArgs.length, length_-i-1);
         length_ = args.length;
         args_ = args;

      } catch (Exception e) {
         // Any failure, including a missing file, is wrapped with the file name.
         throw new BadArgException(
            "Cannot read argument file " + file, e);

      } finally {
         // Runs on success and failure alike, so the stream is closed either way.
         FileUtil.close(in);
      }
   }

   private String[] readArguments(InputStream in)
      throws IOException
   {
      BufferedReader reader =
         new BufferedReader(new InputStreamReader(in));
      ArrayList args = new ArrayList();
      String line;
      while ((line=reader.readLine()) != null) {
         line = line.trim();
         // Lines are trimmed first, so an indented # also marks a comment line. Blank lines yield
         // no tokens.
         if (!line.startsWith("#")) {
            StringTokenizer st = new StringTokenizer(line);
            while (st.hasMoreTokens()) {
               args.add(st.nextToken());
            }
         }
      }
      return (String[])args.toArray(new String[args.size()]);
   }

   /** Returns next argument or null if there is no more. */
   public String next()
   {
      return hasMore() ? args_[pos_++] : null;
   }

   public String next(String error)
      throws BadArgException
   {
      String s = next();
      if (s == null) {
         throw new BadArgException(error);
      }
      return s;
   }

   public int nextInt(String error)
      throws BadArgException
   {
      // A missing value reports the caller's text, while a non-numeric one reports the value
      // itself.
      String s = next(error);
      try {
         return Integer.parseInt(s);
      } catch (NumberFormatException e) {
         throw new BadArgException("\"" + s + "\" is not a number");
      }
   }

   public boolean consume(String s)
   {
      // The cursor advances only on an exact match.
      if (hasMore() && args_[pos_].equals(s)) {
         pos_++;
         return true;
      } else {
         return false;
      }
   }

   public boolean startsWith(String s)
   {
      return hasMore() && args_[pos_].startsWith(s);
   }

   public boolean  hasMore()           {return pos_ < length_;}
   /**
    * True when at least amount arguments remain: pos 3, length 5 and amount 2 give 5<=5.
    */
   public boolean  hasMore(int amount) {return pos_+amount <= length_;}
   public int      position()          {return pos_;}

   private String[] args_;
   private int      length_;
   private int      pos_;
   private Object   owner_;
}
