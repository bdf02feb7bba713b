package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.xpath10.expr.BooleanExpression;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.object.XObject;

public abstract class PositionFilter extends BooleanExpression {
    protected Expression expr_;


    // Numeric filters compare against the context position; filters of
    // unknown type decide at evaluation time; all others are used as is.
    public static Expression wrap(Expression filter) {
        switch (filter.getResultType()) {
            case XObject.TYPE_BOOLEAN:
            case XObject.TYPE_STRING:
            case XObject.TYPE_NODESET:
                return filter;
            case XObject.TYPE_NUMBER:
                return new NumPositionFilter(filter);
            default:
                return new VarPositionFilter(filter);
        }
    }

    /**
     * Protected, so filters come from wrap or from subclasses.
     */
    protected PositionFilter(final Expression expr) {
        expr_ = expr;
    }

    public void replaceExpression(Expression oldExpr, Expression newExpr) {
        if (expr_ == oldExpr) {
            expr_ = newExpr;
        }
    }

    public int getArgumentCount() {
        return 1;
    }

    protected Expression getArgumentImpl(int index) {
        return expr_;
    }

    protected void setArgumentImpl(int index, Expression expresion) {
        expr_ = expresion;
    }

    public int getContextDependencies() {
        // DEP_CONTEXT_POSITION is always added, so even a constant filter is context-dependent.
        return expr_.getContextDependencies() | Expression.DEP_CONTEXT_POSITION;
    }

    public void accept(ExpressionVisitor visitor) {
        // Forwards to the operand, so visitors never see the filter wrapper itself.
        expr_.accept(visitor);
    }

}
