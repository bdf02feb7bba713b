package com.allezo.xml.xpath10.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;

/**
 * XPath Expressions that return a string should extend this class.
 * 
 */
public abstract class StringExpression extends ExpressionImpl {
	public final int getResultType() {
		// matchesFilter treats TYPE_STRING as a boolean predicate through toBooleanValue.
		return XObject.TYPE_STRING;
	}
	
	public XObject toXObject(XPathContext context) {
		// Builds a new XString on every call.
		return new XString(toStringValue(context));
	}
	
	public abstract String toStringValue(XPathContext context);

	public double toNumberValue(XPathContext context) {
		return XString.toNumberValue(toStringValue(context));
	}

	public boolean toBooleanValue(XPathContext context) {
		return XString.toBooleanValue(toStringValue(context));
	}
	
	public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet) {
		// A string cannot become a node-set, so this always throws, naming result type 2.
		throw XObject.createNodeSetConvException(2);
	}
}
