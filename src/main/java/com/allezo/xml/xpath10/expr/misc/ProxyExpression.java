/*
 * Base for expressions that wrap one other expression and forward every evaluation, type and
 * dependency query to it unchanged. The wrapped expression is the single argument, so the argument
 * methods ignore the index, and argument type requests pass the caller's hint straight through.
 * accept also forwards to the wrapped expression, so the wrapper is not reported to visitors
 * unless a subclass overrides accept.
 */
package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionImpl;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

public abstract class ProxyExpression extends ExpressionImpl {
    protected Expression expr_;

    public ProxyExpression(Expression expr) {
        expr_ = expr;
    }

    /**
     * Returns the wrapped expression itself, the same one getArgumentImpl returns for any index.
     */
    public Expression getExpression() {
        return expr_;
    }

    public XObject toXObject(XPathContext context) {
        return expr_.toXObject(context);
    }

    public double toNumberValue(XPathContext context) {
        return expr_.toNumberValue(context);
    }

    public String toStringValue(XPathContext context) {
        return expr_.toStringValue(context);
    }

    public boolean toBooleanValue(XPathContext context) {
        return expr_.toBooleanValue(context);
    }

    public XNodeSet toNodeSet(XPathContext context, int ordering) {
        return expr_.toNodeSet(context, ordering);
    }

    public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet) {
        expr_.toNodeSet(context, nodeSet);
    }

    public XmlCursor toNode(XPathContext context) {
        return expr_.toNode(context);
    }

    public int getResultType() {
        return expr_.getResultType();
    }

    public int getMaxFilterResultSize() {
        return expr_.getMaxFilterResultSize();
    }

    public int getMaxFilterPosition() {
        return expr_.getMaxFilterPosition();
    }

    public int getContextDependencies() {
        return expr_.getContextDependencies();
    }

    public int getArgumentCount() {
        return 1;
    }

    protected Expression getArgumentImpl(int index) {
        return expr_;
    }

    protected int getArgumentTypeImpl(int index, int hint) {
        return hint;
    }

    protected void setArgumentImpl(int index, Expression expresion) {
        expr_ = expresion;
    }

    public void accept(ExpressionVisitor visitor) {
        expr_.accept(visitor);
    }

    public int getResultNodeType() {
        return expr_.getResultNodeType();
    }

    public void replaceExpression(Expression oldExpr, Expression newExpr) {
        // Replacement matches by identity, not equals, and leaves expr_ unchanged when oldExpr is
        // any other expression.
        if (expr_ == oldExpr) {
            expr_ = newExpr;
        }
    }

}
