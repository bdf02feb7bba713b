package com.allezo.xml.xslt11.parser;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xslt11.template.XsltVariable;
import com.allezo.xml.xslt11.util.ImportPrecedence;

import java.util.List;
import java.util.Vector;

/**
 * Stylesheet-level variables by name, kept in a newest-first linked list. Each name gets a fixed
 * index on first mention, whether that mention is a definition or a reference.
 */
class GlobalVariables
{
   public GlobalVariables(List allVariables)
   {
      allVariables_ = allVariables;
   }

   // If a param or var definition with the given name already exists,
   // the one with the higher precedence is retained.
   // The winning variable is returned, or null if there is no winner
   // (because the existing variable has equal or higher precedence).
   public XsltVariable add(String name, ImportPrecedence importPrecedence, int varType)
   {
      Entry entry = getEntry(name);
      if (entry == null)
         entry = addEntry(name, varType);
      else if (entry.isPreliminary)
      {
         entry.isPreliminary = false;
         entry.variable.setType(varType);
      }
      else if (!entry.importPrecedence.isLess(importPrecedence))
         return null;
      entry.importPrecedence = importPrecedence;
      add(entry.variable);
      return entry.variable;
   }

   private void add(XsltVariable var)
   {
      if (list_ == null)
         list_ = new Vector();
      int index = var.getIndex();
      // setSize grows the vector so the index is a valid slot. For example, index 3 in a vector of
      // size 1 grows it to 4, leaving nulls in between. Preliminary variables never reach list_
      // until they are defined.
      if (index >= list_.size())
         list_.setSize(index + 1);
      list_.setElementAt(var, index);
   }

   // If a definition with the given name already exists, it is returned as-is.
   // If it does not yet exist, this class will assume that the definition
   // will eventually be encountered and assigned to this slot, and will
   // create a preliminary entry with an index.
   // The element parameter is a hook to help find parse errors -
   // if this variable is still preliminary after all stylesheets are parsed,
   // an error message will be generated that points back to
   // the first element that used it.
   public XsltVariable get(String name, XmlCursor element)
   {
      Entry entry = getEntry(name);
      if (entry == null)
      {
         entry = addEntry(name, XsltVariable.VARIABLE);
         entry.isPreliminary = true;
         entry.element = element;
      }
      return entry.variable;
   }

   private Entry getEntry(String name)
   {
      for (Entry entry = entry_; entry != null; entry = entry.next)
         if (entry.name.equals(name))
            return entry;
      return null;
   }

   private Entry addEntry(String name, int varType)
   {
      entry_ = new Entry(entry_);
      entry_.name = name;
      // Indices follow the order of first mention, starting at 0.
      entry_.variable = new XsltVariable(name, size_++, true, varType);
      allVariables_.add(entry_.variable);
      return entry_;
   }

   public boolean isPreliminary(XsltVariable var)
   {
      Entry entry = getEntry(var.getName());
      // Thrown for names never passed to add or get.
      if (entry == null)
         throw new IllegalArgumentException("variable " + var + " is not defined");
      return entry.isPreliminary;
   }

   public XsltVariable[] getVariables() throws XsltParseException
   {
      // Any name that was referenced but never defined fails the parse. The error points at the
      // first element that used it.
      for (Entry entry = entry_; entry != null; entry = entry.next)
         if (entry.isPreliminary)
            throw new XsltParseException("variable '" + entry.name + "' is not defined", entry.element, null);
      return list_ == null? XsltVariable.EMPTY_LIST : XsltVariable.toArray(list_);
   }

   private static class Entry
   {
      public Entry(Entry next)
      {
         this.next = next;
      }

      public XsltVariable variable;
      public String name;
      public ImportPrecedence importPrecedence;
      public boolean isPreliminary;
      public XmlCursor element; // only if preliminary
      public Entry next;
   }

   private Entry entry_;
   private int size_;
   private Vector list_;
   private List allVariables_;
}
