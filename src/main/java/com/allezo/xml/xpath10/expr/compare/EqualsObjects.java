/*
 * Equality test where both sides become XObjects and the left one's compare method decides the
 * result. CompareFactory uses it for set against set and for other pairs without a specialised
 * case.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Equality;

public final class EqualsObjects extends Equals {
    public EqualsObjects(Expression lhs, Equality eq, Expression rhs) {
        super(lhs, eq, rhs);
    }

    public int getLhsResultType() {
        return 4;
    }

    public int getRhsResultType() {
        return 4;
    }

    public boolean toBooleanValue(XPathContext context) {
        return lhs_.toXObject(context).compare(equality_, rhs_.toXObject(context));
    }


}
