/*
 * Stands in for an expression that cannot be evaluated. It keeps the source text and the error
 * message, and throws XsltException with the message when evaluated through toXObject. It reports
 * both strings to visitors through invalid, so they can be seen without evaluating.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.VariableExpression;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltException;

/**
 * A placeholder for an expression whose evaluation
 * raises an error when requested.
 */
public class InvalidExpression
    extends VariableExpression
{

    private String expression_;
    private String error_;

    public InvalidExpression(String expression, String error) {
        expression_ = expression;
        error_ = error;
    }

    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_STATIC;
    }

    public XObject toXObject(XPathContext context) {
        throw new XsltException(error_);
    }

    public void accept(ExpressionVisitor visitor) {
        visitor.invalid(this, expression_, error_);
    }

    /**
     * It holds no sub-expressions, so there is nothing to replace.
     */
    public void replaceExpression(Expression expr, Expression with) {}

}
