/*
 * Predicate for a filter whose type is known only at evaluation. The filter is evaluated once; a
 * number is compared with the context position, so 3 matches position 3 only, and any other value
 * uses its own boolean value.
 */
package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;

class VarPositionFilter extends PositionFilter {
    protected VarPositionFilter(Expression expr) {
        super(expr);
    }

    public boolean toBooleanValue(XPathContext context) {
        XObject filter = expr_.toXObject(context);
        return (filter.getType() == XObject.TYPE_NUMBER) ?
                filter.toNumberValue() == context.getPosition() :
                filter.toBooleanValue();
    }

    protected int getArgumentTypeImpl(int index, int hint) {
        return 4;
    }

}
