/*
 * Tracks the params and variables visible while a template or the stylesheet body is parsed, as a
 * linked stack of entries tagged with their nesting level. begin() must run before add(),
 * beginLevel() and endLevel() bracket nested scopes, and endLevel() drops the entries declared
 * inside the closed scope. Params and variables take indices from separate counters, and each new
 * XsltVariable is also appended to the shared allVariables list.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.xslt11.template.XsltVariable;

import java.util.List;

class LocalVariables
{
   public LocalVariables(List allVariables)
   {
      allVariables_ = allVariables;
   }

   /**
    * Look up a visible param or var
    */
   public XsltVariable get(String name)
   {
      Entry entry = getEntry(name);
      return entry == null? null : entry.variable;
   }

   public XsltVariable add(String name, boolean isParam)
   {
      // Refuses any name already visible, including one declared at an outer level, and returns
      // null.
      if (getEntry(name) == null)
      {
         int index;
         if (isParam)
            index = nextParam_++;
         else
            index = nextLocal_++;
         entry_ = new Entry(entry_, name);
         entry_.variable = new XsltVariable(name, index, false, isParam? XsltVariable.PARAMETER : XsltVariable.VARIABLE);
         entry_.level = level_;
         allVariables_.add(entry_.variable);
         return entry_.variable;
      }
      return null;
   }

   public int size()
   {
      return nextLocal_;
   }

   public int level()
   {
      return level_;
   }

   /**
    * Marks the beginning of stylesheet-level OR template-level variables.
    * Local variable indices start after the given number of parameter slots.
    */
   public void begin(int globalParamCount)
   {
      nextParam_ = 0;
      // Example: begin(3), then local a, param p and local b give a index 3, p index 0 and b index
      // 4, and size() returns 5.
      nextLocal_ = globalParamCount;
      level_ = 1;
      entry_ = null;
   }

   public void beginLevel()
   {
      ++level_;
   }

   public void endLevel()
   {
      --level_;
      while (entry_ != null && entry_.level > level_)
         entry_ = entry_.next;
   }

   public void end()
   {
      level_ = 0;
      entry_ = null;
   }

   private Entry getEntry(String name)
   {
      for (Entry entry = entry_; entry != null; entry = entry.next)
         if (entry.name.equals(name))
            return entry;
      return null;
   }

   private static class Entry
   {
      public Entry(Entry next, String name)
      {
         this.next = next;
         this.name = name;
      }

      public XsltVariable variable;
      public String name;
      public int level;
      public Entry next;
   }

   private Entry entry_;
   private int size_;
   private int level_;
   private int nextParam_;
   private int nextLocal_;
   private List allVariables_;
}
