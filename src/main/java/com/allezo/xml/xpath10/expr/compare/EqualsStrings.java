/*
 * Equality test on string values. It is chosen for string against string, and for a single-node
 * set against a string, with the set then placed on the right.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Equality;

public final class EqualsStrings extends Equals {
    public EqualsStrings(Expression lhs, Equality eq, Expression rhs) {
        super(lhs, eq, rhs);
    }

    public int getLhsResultType() {
        return 2;
    }

    public int getRhsResultType() {
        return 2;
    }

    /**
     * Both sides go through toStringValue, so a one-node set contributes that node's string value.
     */
    public boolean toBooleanValue(XPathContext context) {
        String left = lhs_.toStringValue(context);
        String right = rhs_.toStringValue(context);
        return equality_.compare(left, right);
    }

}
