/*
 * A PatternVisitor that does nothing at leaf patterns and only recurses: a composed pattern visits
 * its left side and then its right side, and a union visits each member in order. A subclass can
 * override the leaf methods to see every id, key, root, step and number-count pattern while
 * keeping this traversal.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;

/**
 * Walks the composed and union parts of a pattern.
 *
 */
public class PatternScreener implements PatternVisitor
{
  public void composedPattern(Pattern pattern, Pattern lhs, Pattern rhs, 
      boolean composeDirect)
  {
    lhs.accept(this);
    rhs.accept(this);
  }

  public void idPattern(Pattern pattern, String id)
  { }

  public void keyPattern(Pattern pattern, String keyName, String keyValue)
  { }

  public void numberCountPattern(Pattern pattern, XmlCursor node, 
      NodeNameTest nameTest)
  { }

  public void orPattern(Pattern pattern, Pattern[] patterns)
  {
    for (int i = 0; i < patterns.length; i++)
    {
      patterns[i].accept(this);
    }
  }

  public void rootPattern(Pattern pattern)
  { }

  public void stepPattern(Pattern pattern, int principalType, NodeTest nodeTest,
      Expression[] predicates, int lastSizePredicate, int lastNumericPredicate)
  { }
}
