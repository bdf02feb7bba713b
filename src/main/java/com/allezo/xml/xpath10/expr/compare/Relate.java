/*
 * Base class for the ordering comparisons that CompareFactory.createRelate builds. It stores the
 * Relation beside the two operands and reports a fixed type code per side to visitors. The factory
 * may swap the operands and reverse the relation.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.operator.BooleanOperator;
import com.allezo.xml.xpath10.object.Relation;

public abstract class Relate extends BooleanOperator {
    protected final Relation relation_;

    public Relate(Expression lhs, Relation rel, Expression rhs) {
        super(lhs, rhs);
        relation_ = rel;
    }

    public abstract int getLhsResultType();
    public abstract int getRhsResultType();

    /**
     * The type codes passed here come from the subclass, not from the operands' own result types.
     */
    public void accept(ExpressionVisitor visitor) {
        visitor.compare(this, lhs_, getLhsResultType(), relation_, rhs_, getRhsResultType());
    }
}
