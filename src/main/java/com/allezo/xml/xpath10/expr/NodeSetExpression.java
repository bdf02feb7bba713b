/*
 * Base for expressions whose result is a node-set; each conversion evaluates the node-set first
 * and then converts it.
 */
package com.allezo.xml.xpath10.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.XPathException;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * XPath Expressions that return an XNodeSet should extend this class.
 * 
 */
public abstract class NodeSetExpression extends ExpressionImpl {
	public final int getResultType() { return XObject.TYPE_NODESET; }
	/**
	 * The full result uses ORDER_ORDERED, while the string, number and boolean conversions below
	 * ask only for ORDER_CONVERTIBLE.
	 */
	public XObject toXObject(XPathContext context) { return toNodeSet(context, XNodeSet.ORDER_ORDERED); }
	public String toStringValue(XPathContext context) { return toNodeSet(context, XNodeSet.ORDER_CONVERTIBLE).toStringValue(); }
	public double toNumberValue(XPathContext context) { return toNodeSet(context, XNodeSet.ORDER_CONVERTIBLE).toNumberValue(); }
	public boolean toBooleanValue(XPathContext context) { return toNodeSet(context, XNodeSet.ORDER_CONVERTIBLE).toBooleanValue(); }
	/**
	 * By default no ModelWalker exists: canCreateModelWalker is false and getModelWalker throws
	 * XPathException, so the two must be overridden together.
	 */
	public boolean canCreateModelWalker() { return false; }
	public ModelWalker getModelWalker() { throw new XPathException("cannot create a ModelWalker"); }
}
