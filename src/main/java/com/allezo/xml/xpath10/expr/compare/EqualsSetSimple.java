/*
 * Equality test between a node-set on the left and a simple value on the right. CompareFactory
 * creates it with a number or string on the right when the set cannot be reduced to one simple
 * value. The right side is converted to its own type, and the set's compare method does the
 * matching.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.XPathException;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

public final class EqualsSetSimple extends Equals {

    public EqualsSetSimple(Expression lhs, Equality eq, Expression rhs) {
        super(lhs, eq, rhs);
    }

    public int getLhsResultType() {
        return 3;
    }

    /**
     * Returns the right operand's static type instead of a fixed code, since evaluation below
     * branches on that same type.
     */
    public int getRhsResultType() {
        return rhs_.getResultType();
    }

    public boolean toBooleanValue(XPathContext context) {
        // Unordered is requested because an equality test does not depend on document order.
        XNodeSet left = lhs_.toNodeSet(context, XNodeSet.ORDER_UNORDERED);
        switch(rhs_.getResultType()) {
            case XObject.TYPE_NUMBER:
                double r = rhs_.toNumberValue(context);
                return left.compare(equality_, r);
            case XObject.TYPE_STRING:
                String rstring = rhs_.toStringValue(context);
                return left.compare(equality_, rstring);
            case XObject.TYPE_NODESET:
                XNodeSet right = rhs_.toNodeSet(context,XNodeSet.ORDER_UNORDERED);
                return left.compare(equality_, right);
        }
        // Any other right-side type, such as boolean, throws XPathException.
        throw new XPathException("unhandled type " + rhs_.getResultType());
    }

}
