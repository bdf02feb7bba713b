/*
 * Equality test that reduces both operands to booleans. CompareFactory picks it whenever either
 * side's result type is boolean, because the other side is then coerced to boolean.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Equality;

public final class EqualsBooleans extends Equals {
    public EqualsBooleans(Expression lhs, Equality eq, Expression rhs) {
        super(lhs, eq, rhs);
    }

    public int getLhsResultType() {
        return 0;
    }

    public int getRhsResultType() {
        return 0;
    }

    /**
     * Both sides are always evaluated, left first, before Equality.compare sees the two booleans.
     */
    public boolean toBooleanValue(XPathContext context) {
        boolean left = lhs_.toBooleanValue(context);
        boolean right = rhs_.toBooleanValue(context);
        return equality_.compare(left, right);
    }

}
