/*
 * Wraps a fixed text string as an expression. Its string, number and boolean values are derived
 * from that text, and its node-set value is a one-node fragment built around it. Visitors see it
 * as a constant string. Only a static dependency is declared, because the context is read for
 * nothing but the cursor cache.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.NodeSetExpression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.XsltContext;

/**
 * An expression that returns the raw content of text node.
 */
public class TextContentExpression extends NodeSetExpression {

    private String text_;

    public TextContentExpression(String text) {
        text_ = text;
    }

    /**
     * Number and boolean values use XString's static conversions, so the text converts exactly as
     * the same string value would.
     */
    public double toNumberValue(XPathContext context) {
        return XString.toNumberValue(toStringValue(context));
    }

    public String toStringValue(XPathContext context) {
        return text_;
    }

    public boolean toBooleanValue(XPathContext context) {
        return XString.toBooleanValue(toStringValue(context));
    }

    /**
     * The node-set form wraps the string value in a new fragment using the context's cursor cache on
     * every call.
     */
    public XNodeSet toNodeSet(XPathContext context, int ordering) {
        return new XTextContentFragment(
                XsltContext.cast(context).getCursorCache(), toStringValue(context));
    }

    public void toNodeSet(XPathContext context, XMutableNodeSet result) {
        result.addNodes(toNodeSet(context));
    }

    /**
     * Minimum and maximum are both 1, matching the single fragment that toNodeSet returns.
     */
    public int getMaxResultSize() {
        return 1;
    }

    public int getMinResultSize() {
        return 1;
    }

    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_STATIC;
    }

    public void accept(ExpressionVisitor visitor) {
        visitor.constant(this, new XString(text_));
    }

    /**
     * It holds no sub-expressions, so there is nothing to replace.
     */
    public void replaceExpression(Expression expr, Expression with) {}

}
