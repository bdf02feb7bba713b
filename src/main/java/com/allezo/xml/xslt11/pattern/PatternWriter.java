/*
 * Prints a pattern as pattern text by visiting it: each callback writes its own syntax and
 * recurses into sub-patterns, so the output follows the pattern's structure. print runs the visit
 * and then flushes, and Pattern.toString uses it with a StringWriter.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 *  PatternWriter.
 *
 */
public class PatternWriter implements PatternVisitor
{
  private PrintWriter out_;

  public PatternWriter(OutputStream out)
  {
    out_ = new PrintWriter(out, true);
  }

  /**
   * An existing PrintWriter is used as given, keeping its own flush setting; anything else gets an
   * auto-flushing wrapper.
   */
  public PatternWriter(Writer out)
  {
    if (out instanceof PrintWriter)
    {
      out_ = (PrintWriter) out;
    }
    else
    {
      out_ = new PrintWriter(out, true);
    }
  }

  public synchronized void print(Pattern pattern)
  {
    pattern.accept(this);
    out_.flush();
  }

  /**
   * With the root on the left, rootPattern has already printed '/', so direct composition adds
   * nothing (/x) and descendant composition adds a second '/' (//x).
   */
  public void composedPattern(Pattern pattern, Pattern lhs, Pattern rhs,
      boolean composeDirect)
  {
    lhs.accept(this);
    if (lhs != RootPattern.INSTANCE)
    {
      out_.print(composeDirect ? "/" : "//");
    }
    else if (!composeDirect)
    {
      out_.print("/");
    }
    rhs.accept(this);
  }

  public void idPattern(Pattern pattern, String id)
  {
    out_.print("id('");
    out_.print(id);
    out_.print("')");
  }

  public void keyPattern(Pattern pattern, String keyName, String keyValue)
  {
    out_.print("key('");
    out_.print(keyName);
    out_.print("', '");
    out_.print(keyValue);
    out_.print("')");
  }

  /**
   * Prints a bracketed marker holding the cursor's string form, not pattern syntax.
   */
  public void numberCountPattern(Pattern pattern, XmlCursor node,
      NodeNameTest nameTest)
  {
    out_.print("[NumberCountPattern:" + node + "]");
  }

  /**
   * '|' goes before every member but the first, giving a|b|c for three members.
   */
  public void orPattern(Pattern pattern, Pattern[] patterns)
  {
    for (int i = 0; i < patterns.length; i++)
    {
      if (i > 0)
      {
        out_.print('|');
      }
      patterns[i].accept(this);
    }
  }

  public void rootPattern(Pattern pattern)
  {
    out_.print("/");
  }

  public void stepPattern(Pattern pattern, int principalNodeType,
      NodeTest nodeTest, Expression[] predicates, int lastSizePredicate, 
      int lastNumericPredicate)
  {
    // Attribute-axis steps get the "@" prefix. The node test and each predicate print through
    // their own toString.
    if (principalNodeType == NodeType.ATTRIBUTE)
    {
      out_.print('@');
    }
    out_.print(nodeTest);
    // A null predicate array prints the node test alone.
    if (predicates != null)
    {
      for (int i = 0, length = predicates.length; i < length; i++)
      {
        out_.print('[');
        out_.print(predicates[i]);
        out_.print(']');
      }
    }
  }
}
