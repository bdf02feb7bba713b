/*
 * Relational test on numbers. It is used when both sides are simple, or when the left set holds
 * exactly one node or is compared with a constant non-empty string.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Relation;

public final class RelateNumbers extends Relate {

    public RelateNumbers(Expression lhs, Relation rel, Expression rhs) {
        super(lhs, rel, rhs);
    }

    public int getLhsResultType() {
        return 1;
    }

    public int getRhsResultType() {
        return 1;
    }

    /**
     * Both operands are converted to doubles with toNumberValue before Relation.compare applies
     * the operator.
     */
    public boolean toBooleanValue(XPathContext context) {
        double left = lhs_.toNumberValue(context);
        double right = rhs_.toNumberValue(context);
        return relation_.compare(left,right);
    }


}
