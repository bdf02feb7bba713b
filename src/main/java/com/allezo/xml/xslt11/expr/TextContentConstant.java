/*
 * Holds a fixed piece of text content whose string value is the text given at construction,
 * returned unchanged for any context.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;

/**
 * Fixed text with no arguments, so argument lookup returns null and setting does nothing.
 */
public class TextContentConstant extends TextContentExpression
{
  private String text_;

  public TextContentConstant(String text)
  {
    super(text);
    // toStringValue reads this field; a null text is not rejected and would be returned as is.
    this.text_ = text;
  }

  public String toStringValue(XPathContext context)
  {
    return this.text_;
  }

  public int getContextDependencies()
  {
    // Reported as depending on the static context even though toStringValue ignores its context
    // argument.
    return Expression.DEP_CONTEXT_STATIC;
  }

  public int getArgumentCount()
  {
    return 0;
  }

  protected Expression getArgumentImpl(int i)
  {
    return null;
  }

  protected int getArgumentTypeImpl(int i, int exprResultType)
  {
    return 0;
  }

  protected void setArgumentImpl(int i, Expression type) {}
}
