/*
 * Relational test used when the right side is simple but the left is not, for example a set that
 * may hold several nodes.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Relation;

public final class RelateObjectNumber extends Relate {

    public RelateObjectNumber(Expression lhs, Relation rel, Expression rhs) {
        super(lhs, rel, rhs);
    }

    public int getLhsResultType() {
        return 4;
    }

    public int getRhsResultType() {
        return 1;
    }

    /**
     * The right side is reduced to a number first, and the left XObject then compares itself
     * against it.
     */
    public boolean toBooleanValue(XPathContext context) {
        double right = rhs_.toNumberValue(context);
        return lhs_.toXObject(context).compare(relation_, right);
    }

}
