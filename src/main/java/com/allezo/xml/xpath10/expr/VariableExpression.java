/*
 * Base for expressions whose result type is known only at evaluation, such as variable values.
 * Each typed conversion evaluates toXObject and then converts the resulting object.
 */
package com.allezo.xml.xpath10.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

/**
 * XPath Expressions that extend this class will return the result of executing a variable.
 * 
 */
public abstract class VariableExpression extends ExpressionImpl {
	public int getResultType() { return XObject.TYPE_VARIABLE; }
	public String toStringValue(XPathContext context) {
    	return toXObject(context).toStringValue();
    }
    public double toNumberValue(XPathContext context) {
    	return toXObject(context).toNumberValue();
    }
    public boolean toBooleanValue(XPathContext context) {
    	return toXObject(context).toBooleanValue();
    }
    /**
     * Adds results to the caller's set instead of returning one; the branch depends on the
     * target's ordering code.
     */
    public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet) {
    	// a document-ordered target only needs the first node
    	if (nodeSet.getOrdering() == 4) {
    		// Adds only the first node of a convertible-order result, and nothing if that result
    		// is empty.
    		XNodeSet result = toNodeSet(context, XNodeSet.ORDER_CONVERTIBLE);
    		if (!result.isEmpty()) {
    			nodeSet.addNode(result.getNode(0));
    		}
    	} else {
    		// Otherwise adds every node of the ordered result, in its order.
    		XNodeSet result = toNodeSet(context);
    		for (int i=0, length=result.size(); i<length; i++) {
    			nodeSet.addNode(result.getNode(i));
    		}
    	}
    }
}
