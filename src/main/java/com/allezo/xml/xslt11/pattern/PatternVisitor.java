/*
 * Callbacks for double dispatch over patterns: a pattern's accept method calls one of these,
 * passing itself and its parts. This lets the classifier, screener and writer read a pattern's
 * structure without reaching its private fields.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;

/**
 *  Implemented by classes that can visit a pattern.
 *
 */
public interface PatternVisitor 
{
  void composedPattern(Pattern pattern, Pattern lhs, Pattern rhs, 
      boolean composeDirect);
  void idPattern(Pattern pattern, String id);
  void keyPattern(Pattern pattern, String keyName, String keyValue);
  void numberCountPattern(Pattern pattern, XmlCursor node, 
      NodeNameTest nameTest);
  void orPattern(Pattern pattern, Pattern[] patterns);
  void rootPattern(Pattern pattern);
  void stepPattern(Pattern pattern, int principalType, NodeTest nodeTest, 
      Expression[] predicates, int lastSizePredicate, int lastNumericPredicate);
}
