/*
 * Equality test on numbers. CompareFactory uses it for number against number or string, and for a
 * single-node set against a number; in that last case the operands are swapped.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Equality;

public final class EqualsNumbers extends Equals {
    public EqualsNumbers(Expression lhs, Equality eq, Expression rhs) {
        super(lhs, eq, rhs);
    }

    public int getLhsResultType() {
        return 1;
    }

    public int getRhsResultType() {
        return 1;
    }

    /**
     * Each side goes through its own toNumberValue, so a string operand is converted by its
     * expression before the doubles are compared.
     */
    public boolean toBooleanValue(XPathContext context) {
        double left = lhs_.toNumberValue(context);
        double right = rhs_.toNumberValue(context);
        return equality_.compare(left,right);
    }

}
