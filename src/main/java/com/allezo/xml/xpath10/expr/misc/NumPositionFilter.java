/*
 * Predicate for a numeric filter: it is true only where the number equals the context position, so
 * a filter value of 3 matches position 3 alone.
 */
package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;

class NumPositionFilter extends PositionFilter {
    protected NumPositionFilter(Expression expr) {
        super(expr);
    }

    public boolean toBooleanValue(XPathContext context) {
        return expr_.toNumberValue(context) == context.getPosition();
    }

    public int getMaxFilterResultSize() {
        return 1;
    }

    public int getMaxFilterPosition() {
        // A constant is read with a null context and cast to int; otherwise 0 is returned.
        return expr_.isConstant() ? (int) expr_.toNumberValue(null) : 0;
    }

    protected int getArgumentTypeImpl(int index, int hint) {
        return 1;
    }

}
