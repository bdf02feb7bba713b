/*
 * Evaluates a location step whose input is a variable's value. Every evaluation method fetches the
 * variable's node set, always requested ordered, and derives a string, boolean, single node or set
 * contents from it. The child axis and all-types test passed to the superclass serve here only to
 * bound the result size, and the step refuses to build a model walker.
 */
package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.axis.ChildAxis;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.misc.VariableReference;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;

/**
 * Single step in a location path starting with variable.
 */
public class VarLocationStep extends SimpleLocationStep
{
    private VariableReference reference_;

    public VarLocationStep(VariableReference reference)
    {
        super(ChildAxis.INSTANCE, NodeTypeTest.ALL);
        reference_ = reference;
    }

    public int getMaxResultSize()
    {
        return axis_.getMaxResultSize(nodeTest_);
    }

    public String toStringValue(XPathContext context)
    {
        XNodeSet nodes = toNodeSet(context);
        // The string value is that of the first node; an empty set gives the empty string.
        return nodes.isEmpty() ? "" : nodes.toStringValue(0);
    }

    public boolean toBooleanValue(XPathContext context)
    {
        return !toNodeSet(context).isEmpty();
    }

    /**
     * The requested ordering is ignored; the variable is always fetched ordered.
     */
    public XNodeSet toNodeSet(XPathContext context, int nodeSetOrdering)
    {
        return toNodeSet(context);
    }

    public XmlCursor toNode(XPathContext context)
    {
        XNodeSet nodeSet = toNodeSet(context);
        // An empty set gives null rather than a cursor.
        return nodeSet.isEmpty() ? null : nodeSet.getNode(0);
    }

    public void getNodes(XPathContext context, XMutableNodeSet nodeSet)
    {
        XNodeSet varNodeSet = toNodeSet(context);
        // When the target set's ordering is 4, only the first node of the variable set is added,
        // if there is one. Otherwise all its nodes are appended in order.
        if (nodeSet.getOrdering() == 4) {
            if (!varNodeSet.isEmpty()) {
                nodeSet.addNode(varNodeSet.getNode(0));
            }
        }
        else {
            for (int i = 0, n = varNodeSet.size(); i < n; i++) {
                nodeSet.addNode(varNodeSet.getNode(i));
            }
        }
    }

    public XNodeSet toNodeSet(XPathContext context)
    {
        return reference_.toNodeSet(context, XNodeSet.ORDER_ORDERED);
    }

    public boolean canCreateModelWalker()
    {
        return false; // variable steps cannot
    }

    public void accept(ExpressionVisitor visitor)
    {
        // Visitors see only the variable reference, not the step's axis or node test.
        reference_.accept(visitor);
    }
}
