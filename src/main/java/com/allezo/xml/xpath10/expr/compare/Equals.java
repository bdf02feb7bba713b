/*
 * Base class for the equality comparisons that CompareFactory.createEquals builds. It holds the
 * Equality operator beside the two operands kept by BooleanOperator. Each subclass sets how its
 * sides are evaluated and which result type code it reports for each side.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.function.Id;
import com.allezo.xml.xpath10.expr.function.Position;
import com.allezo.xml.xpath10.expr.operator.BooleanOperator;
import com.allezo.xml.xpath10.object.Equality;

public abstract class Equals extends BooleanOperator {
    protected final Equality equality_;

    public Equals(Expression lhs, Equality eq, Expression rhs) {
        super(lhs, rhs);
        equality_ = eq;
    }

    public abstract int getRhsResultType();
    public abstract int getLhsResultType();

    /**
     * True only for an EQUAL test where either operand is a position() or id() call; any other
     * equality returns false.
     */
    public boolean isUniqueFilter() {
        if (equality_ == Equality.EQUAL) {
            return Position.TYPE.isFunctionInstance(lhs_)  || Position.TYPE.isFunctionInstance(rhs_) ||
                    Id.TYPE.isFunctionInstance(lhs_) || Id.TYPE.isFunctionInstance(rhs_);
        }
        return false;
    }

    /**
     * Passes the type code each subclass reports for each side, not the operands' own result
     * types, so visitors see the comparison as the subclass evaluates it.
     */
    public void accept(ExpressionVisitor visitor) {
        visitor.compare(this, lhs_,getLhsResultType(), equality_, rhs_,getRhsResultType());
    }
}
