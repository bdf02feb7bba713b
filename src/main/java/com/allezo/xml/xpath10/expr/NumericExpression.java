package com.allezo.xml.xpath10.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XObject;

/**
 * XPath Expressions that return a number should extend this class.
 * 
 */
public abstract class NumericExpression extends ExpressionImpl {
	public final int getResultType() {
		// TYPE_NUMBER is the result type that matchesFilter compares against the context position.
		return XObject.TYPE_NUMBER;
	}

	public XObject toXObject(XPathContext context) {
		// Builds a new XNumber on every call.
		return new XNumber(toNumberValue(context));
	}

	public String toStringValue(XPathContext context) {
		return XNumber.toStringValue(toNumberValue(context));
	}

	public abstract double toNumberValue(XPathContext context);

	public boolean toBooleanValue(XPathContext context) {
		return XNumber.toBooleanValue(toNumberValue(context));
	}

	public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet) {
		// A number cannot become a node-set, so this always throws, naming result type 1.
		throw XObject.createNodeSetConvException(1);
	}
}
