/*
 * Shared defaults for XPath expressions. Node-set conversions go through toXObject, the size hints
 * report unbounded (0), and predicate handling chooses a positional or boolean test from the
 * result type. Subclasses supply toXObject, getResultType and getContextDependencies, which these
 * defaults rely on.
 */
package com.allezo.xml.xpath10.expr;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.visitor.ExprWriter;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

public abstract class ExpressionImpl implements Expression {
	/**
	 * The ord argument is ignored; the ordering is whatever the object from toXObject yields.
	 */
	public XNodeSet toNodeSet(XPathContext context, int ord) {
		return toXObject(context).toNodeSet();
	}
	
	public XNodeSet toNodeSet(XPathContext context) {
		return toNodeSet(context, XNodeSet.ORDER_ORDERED);
	}
	
	/**
	 * An empty result gives null rather than an exception.
	 */
	public XmlCursor toNode(XPathContext context) {
		XNodeSet nodes = toNodeSet(context,XNodeSet.ORDER_CONVERTIBLE);
		return (nodes.isEmpty()) ? null : nodes.getNode(0);
	}
	
	public int getMinResultSize() {
		return 0;
	}
	
	public int getMaxResultSize() {
		return 0;
	}
	
	public int getResultNodeType() {
		return NodeType.UNDEFINED;
	}
	
	public int getMaxFilterResultSize() {
		return 0;
	}
	
	public int getMaxFilterPosition() {
		return 0;
	}
	
	public boolean isConstant() {
		return getContextDependencies() == DEP_NONE;
	}
	
	/**
	 * A number result is a positional test: [2] passes only when the context position is 2.
	 * Variable and other types are checked at run time.
	 */
	public boolean matchesFilter(XPathContext context) {
		switch (getResultType()) {
			case XObject.TYPE_BOOLEAN: 
			case XObject.TYPE_STRING:
			case XObject.TYPE_NODESET: {
				return toBooleanValue(context);
			}
			case XObject.TYPE_NUMBER: {
				return (toNumberValue(context) == context.getPosition());
			}
			default: {
				XObject obj = toXObject(context);
				return ((obj.getType() == XObject.TYPE_NUMBER) ? 
					(obj.toNumberValue() == context.getPosition()) : obj.toBooleanValue());
			}
		}
	}
	
	public boolean isUniqueFilter() {
		return (getResultType() == XObject.TYPE_NUMBER);
	}
	
	/**
	 * Any shared bit counts. Dependencies of 10 (size 2 plus node 8) tested against position 4
	 * give 10&4=0, so the result is false.
	 */
	public boolean hasContextDependencies(int i) {
		return (getContextDependencies() & i) > 0;
	}

	/**
	 * Compares by identity and replaces every slot that holds oldExpr; a null array is ignored.
	 */
	protected void replaceExpression(Expression oldExpr, Expression newExpr, Expression[] expr) {
		if (expr != null) {
			for (int i=0; i < expr.length; i++) {
				if (expr[i] == oldExpr) { expr[i] = newExpr; }
			}
		}
	}

	public String toString() {
		return new ExprWriter().print(this);
	}
}
