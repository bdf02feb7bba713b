/*
 * Gives a grouped expression's string value. It reads the current value frame's slot once the
 * completed flag is set, and otherwise evaluates the wrapped expression directly against the
 * context node.
 */
package com.allezo.xml.xslt11.expr.group;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.XsltContext;

public class CachingExpr extends GroupExpr
{
    public CachingExpr(Expression expr, int valueSlot, int completedSlot)
    {
        super(expr, valueSlot);
        completedSlot_ = completedSlot;
    }

    protected String getValue(XPathContext context)
    {
        ValueFrame frame = XsltContext.cast(context).getValueFrame();
        String s;
        // Not completed yet: the expression is evaluated, and the value of the node it returns is
        // used, or null when none is returned.
        if (!frame.isCompleted(completedSlot_))
        {
            XmlCursor node = context.getNode();
            // The push/pop pair restores the context node's position after the evaluation.
            node.pushPosition();

            XmlCursor resultNode = expr_.toNode(context);
            s = (resultNode != null) ? resultNode.getNodeValue() : null;

            node.popPosition();
        }
        else
            s = frame.values[valueSlot_];
        return s;
    }

    private final int completedSlot_;
}
