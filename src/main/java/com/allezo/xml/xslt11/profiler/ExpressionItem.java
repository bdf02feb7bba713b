/*
 * Wraps an XPath expression so that each evaluation is timed by the profiler. Every conversion
 * method opens a profiler node through its entry, delegates to the wrapped expression, closes the
 * node and returns the delegate's result unchanged, so expression time nests under whichever
 * profiled instruction is running. The item registers itself with its entry when constructed and
 * uses the expression's source text as its description.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.misc.ProxyExpression;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

/**
 * Profiler item for an expression.
 */
class ExpressionItem extends ProxyExpression implements ProfilerItem {
	private ProfilerEntry entry_;
	private String source_;
	private String display_;
	
	public ExpressionItem(Expression expression, String source, ProfilerEntry entry) {
		super(expression);
		source_ = source;
		entry_ = entry;
		// Binding the item to its entry here lets the profiler call finishSetup and lets the
		// report read type and description through the entry.
		entry_.setItem(this);
	}

	public boolean isParentItem() {
		return false;
	}

	public XObject toXObject(XPathContext context) {
		entry_.startNode();
		// Timing covers only the delegated evaluation; start and end stay paired so the profiler's
		// current node returns to the caller's node.
		XObject result = expr_.toXObject(context);
		entry_.endNode();
		return result;
	}

	public double toNumberValue(XPathContext context) {
		entry_.startNode();
		double result = expr_.toNumberValue(context);
		entry_.endNode();
		return result;
	}

	public String toStringValue(XPathContext context) {
		entry_.startNode();
		String result = expr_.toStringValue(context);
		entry_.endNode();
		return result;
	}

	public boolean toBooleanValue(XPathContext context) {
		entry_.startNode();
		boolean result = expr_.toBooleanValue(context);
		entry_.endNode();
		return result;
	}

	public XNodeSet toNodeSet(XPathContext context, int ordering) {
		entry_.startNode();
		XNodeSet result = expr_.toNodeSet(context, ordering);
		entry_.endNode();
		return result;
	}

	public XmlCursor toNode(XPathContext context) {
		entry_.startNode();
		XmlCursor result = expr_.toNode(context);
		entry_.endNode();
		return result;
	}

	public String getType() {
		return "Expression";
	}

	public String getDescription() {
		return source_;
	}

	public void finishSetup() {
	}
}
