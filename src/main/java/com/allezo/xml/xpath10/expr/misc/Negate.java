/*
 * Numeric unary minus over one operand: toNumberValue negates the operand's number, so 2 gives -2,
 * and the context dependencies are exactly those of the operand.
 */
package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.NumericExpression;

public class Negate extends NumericExpression {
    private Expression expr_;

    public Negate(Expression expr) {
        expr_ = expr;
    }

    public double toNumberValue(XPathContext context) {
        return -expr_.toNumberValue(context);
    }

    public int getContextDependencies() {
        return expr_.getContextDependencies();
    }

    public void accept(ExpressionVisitor visitor) {
        visitor.negate(this, expr_);
    }

    public void replaceExpression(Expression oldExpr, Expression newExpr) {
        if (expr_ == oldExpr) {
            expr_ = newExpr;
        }
    }

    public int getArgumentCount() {
        return 1;
    }

    /**
     * There is a single argument, so the index is ignored here and in the two methods below;
     * getArgumentTypeImpl returns 1 for every index and hint.
     */
    protected Expression getArgumentImpl(int index) {
        return expr_;
    }

    protected int getArgumentTypeImpl(int index, int hint) {
        return 1;
    }

    protected void setArgumentImpl(int index, Expression expresion) {
        expr_ = expresion;
    }

}
