/*
 * Wraps one expression as text content, evaluating to that expression's string value and exposing
 * it as its single argument.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;

public class TextContentSelect extends TextContentExpression
{
  private Expression expr_;

  public TextContentSelect(Expression expr)
  {
    // The superclass gets null; the wrapped expression lives in this class's own field, which the
    // argument accessors read and replace.
    super(null);
    this.expr_ = expr;
  }

  public String toStringValue(XPathContext context)
  {
    return this.expr_.toStringValue(context);
  }

  public int getContextDependencies()
  {
    // Adds DEP_CONTEXT_STATIC to the inner expression's own dependencies.
    return Expression.DEP_CONTEXT_STATIC | this.expr_.getContextDependencies();
  }

  public int getArgumentCount()
  {
    return 1;
  }

  protected Expression getArgumentImpl(int i)
  {
    return this.expr_;
  }

  protected int getArgumentTypeImpl(int i, int exprResultType)
  {
    return 2;
  }

  protected void setArgumentImpl(int i, Expression expr)
  {
    this.expr_ = expr;
  }

  /**
   * Optimizes the inner expression; the wrapper is kept only for result types TYPE_NODESET and TYPE_VARIABLE, otherwise
   * the inner expression replaces it.
   */
  protected Expression optimizeImpl(int resultType)
  {
    // The inner expression is optimized first, so whichever object is returned carries the
    // optimized form.
    this.expr_ = this.expr_.optimize(resultType);
    return (resultType == XObject.TYPE_VARIABLE) || (resultType == XObject.TYPE_NODESET) ? this : this.expr_;
  }
}
