package com.allezo.xml.xpath10.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XBoolean;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XObject;

/**
 * XPath Expressions that return a boolean value should extend this class.
 * 
 */
public abstract class BooleanExpression extends ExpressionImpl {
	public final int getResultType() {
		// TYPE_BOOLEAN is the boolean result type; ExpressionImpl.matchesFilter uses it as a plain true/false
		// predicate.
		return XObject.TYPE_BOOLEAN;
	}

	public XObject toXObject(XPathContext context) {
		return XBoolean.getBoolean(toBooleanValue(context));
	}

	public String toStringValue(XPathContext context) {
		return XBoolean.toStringValue(toBooleanValue(context));
	}

	public double toNumberValue(XPathContext context) {
		return XBoolean.toNumberValue(toBooleanValue(context));
	}

	public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet) {
		// A boolean result has no node-set form, so this always throws, naming result type 0.
		throw XObject.createNodeSetConvException(0);
	}

	public abstract boolean toBooleanValue(XPathContext context);
}
