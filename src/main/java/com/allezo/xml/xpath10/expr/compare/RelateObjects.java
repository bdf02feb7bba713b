/*
 * Relational test used only when neither operand has a simple result type. Both sides become
 * XObjects, and the left object's compare method applies the relation.
 */
package com.allezo.xml.xpath10.expr.compare;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Relation;

public final class RelateObjects extends Relate {

    public RelateObjects(Expression lhs, Relation rel, Expression rhs) {
        super(lhs, rel, rhs);
    }

    public int getLhsResultType() {
        return 4;
    }

    public int getRhsResultType() {
        return 4;
    }

    /**
     * The left object compares itself with the right one, so swapping the operands would also
     * require reversing the relation.
     */
    public boolean toBooleanValue(XPathContext context) {
        return lhs_.toXObject(context).compare(relation_, rhs_.toXObject(context));
    }

}
