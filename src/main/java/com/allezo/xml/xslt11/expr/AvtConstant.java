/*
 * Holds a fixed string as an expression with no arguments and no context dependencies, so every
 * evaluation returns the same value and optimization keeps it unchanged.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.StringExpression;

public class AvtConstant extends StringExpression
{
  private String value_;

  public AvtConstant()
  {
    this("");
  }

  public AvtConstant(String value)
  {
    // Null is refused so toStringValue and toString never return null; the no-argument constructor
    // yields the empty string.
    if (value == null)
    {
      throw new IllegalArgumentException("value is null");
    }
    this.value_ = value;
  }

  public int getContextDependencies()
  {
    return Expression.DEP_NONE;
  }

  public String toStringValue(XPathContext context)
  {
    return this.value_;
  }

  public int getArgumentCount()
  {
    return 0;
  }

  protected int getArgumentTypeImpl(int i, int exprResultType)
  {
    return 0;
  }

  protected Expression getArgumentImpl(int i)
  {
    return null;
  }

  protected void setArgumentImpl(int i, Expression expr) {}

  public void accept(ExpressionVisitor visitor)
  {
    // Reports itself to the visitor as a constant, passing a null context since the stored value
    // ignores context.
    visitor.constant(this, toXObject(null));
  }

  protected Expression optimizeConstant()
  {
    return this;
  }

  public String toString()
  {
    return this.value_;
  }
}
