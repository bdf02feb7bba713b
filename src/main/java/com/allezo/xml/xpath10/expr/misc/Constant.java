/*
 * Wraps a fixed XObject as an expression with no context dependencies and no child expressions, so
 * replaceExpression does nothing and toXObject always returns the stored object. optimizeImpl
 * converts that stored object in place to the requested type unless the hint is 4 or the type
 * already matches.
 */
package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.VariableExpression;
import com.allezo.xml.xpath10.object.XObject;

public class Constant extends VariableExpression {
    private XObject object_;

    public Constant(XObject object) {
        object_ = object;
    }

    public int getResultType() {
        return object_.getType();
    }

    public XObject toXObject(XPathContext context) {
        return object_;
    }

    public int getContextDependencies() {
        return Expression.DEP_NONE;
    }

    public void replaceExpression(Expression oldExpr, Expression newExpr) {
    }

    public void accept(ExpressionVisitor visitor) {
        visitor.constant(this, object_);
    }

    protected Expression optimizeConstant() {
        return this;
    }

    protected Expression optimizeImpl(int hint) {
        if (hint != 4 && object_.getType() != hint)
            object_ = object_.toXObject(hint);
        return this;
    }

}
