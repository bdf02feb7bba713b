package com.allezo.util;

/**
 * Thrown when the arguments passed to a program do not seem to be valid.
 */
public class BadArgException
extends RuntimeException
{

   /**
    * Creates new exception with specified error message.
    */
   public BadArgException(String message)
   {
      // Unchecked, so callers are not forced to catch it despite the throws clauses in Arguments.
      super(message);
   }

   /**
    * Creates new exception with specified error message and another
    * exception that caused this one.
    */
   public BadArgException(String message, Exception e)
   {
      // Keeps e as the cause, so getCause() returns it.
      super(message, e);
   }
}
