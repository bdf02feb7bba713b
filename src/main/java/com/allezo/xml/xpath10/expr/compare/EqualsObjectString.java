/*
 * Equality test used when the left operand's type has no specialised case and the right side is a
 * string. The left XObject compares itself with the string.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Equality;

public final class EqualsObjectString extends Equals {
    public EqualsObjectString(Expression lhs, Equality eq, Expression rhs) {
        super(lhs, eq, rhs);
    }

    public int getLhsResultType() {
        return 4;
    }

    public int getRhsResultType() {
        return 2;
    }

    /**
     * The right string is computed before the left object; the object's compare method decides how
     * to coerce.
     */
    public boolean toBooleanValue(XPathContext context) {
        String right = rhs_.toStringValue(context);
        return lhs_.toXObject(context).compare(equality_, right);
    }

}
