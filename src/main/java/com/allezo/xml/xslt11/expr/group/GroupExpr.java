/*
 * Stands in for an expression whose string value a group evaluation has already stored in a value
 * frame slot. The value is read from the XSLT context's current frame instead of evaluating the
 * expression again. The original expression is kept for dependency analysis and visitors.
 */
package com.allezo.xml.xslt11.expr.group;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.StringExpression;
import com.allezo.xml.xslt11.XsltContext;

/**
 * An intermediate value using a pre-computed analyser result.
 */
public class GroupExpr extends StringExpression
{
    public GroupExpr(Expression originalExpr, int valueSlot)
    {
        expr_ = originalExpr;
        valueSlot_ = valueSlot;
    }

    protected String getValue(XPathContext context)
    {
        return XsltContext.cast(context).getValueFrame().values[valueSlot_];
    }

    public boolean toBooleanValue(XPathContext context)
    {
        // Null means the slot was never filled. An empty string, such as the one ExistsEvaluation
        // stores, still counts as true.
        return getValue(context) != null;
    }

    public String toStringValue(XPathContext context)
    {
        String s = getValue(context);
        // An unfilled slot reads as the empty string, matching the string value of an empty
        // node-set.
        return s == null ? "" : s;
    }

    public int getContextDependencies()
    {
        // Reports the original expression's dependencies, since the stored value was computed from
        // it.
        return expr_.getContextDependencies();
    }

    public void accept(ExpressionVisitor visitor)
    {
        expr_.accept(visitor);
    }

    public void replaceExpression(Expression oldExpr, Expression newExpr) {}

    protected final int valueSlot_;
    protected final Expression expr_;
}
