/*
 * Evaluates an attribute step whose node test names one exact attribute by going straight to that
 * attribute on the context node's cursor, with no walk of the axis. The create factory returns
 * null when the test does not match by exact name or has no QName. toAttribute moves the context
 * cursor itself onto the attribute. After a hit, each node-returning method captures the result
 * and then calls toParent to move the cursor back to the element. String and number values are
 * read with getNodeAttributeValue, which leaves the cursor where it is.
 */
package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.XPathException;
import com.allezo.xml.xpath10.axis.AttributeAxis;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XEmptyNodeSet;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XSingleNodeSet;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * A LocationStep for the attribute axis, used when the node test names
 * a single attribute.
 */

public class AttributeStep extends LocationStep
{
    /**
     * Name of the single attribute this step selects, copied from the node test at construction.
     */
    private QName qname_;

    public static AttributeStep create(NodeTest nodeTest)
    {
        return
            (nodeTest.matchesNames() == NodeTest.EXACT
                && nodeTest.getQName() != null)
                ? new AttributeStep(nodeTest)
                : null;
    }

    private AttributeStep(NodeTest nodeTest)
    {
        super(AttributeAxis.INSTANCE, nodeTest);
        qname_ = nodeTest.getQName();
    }

    public String toStringValue(XPathContext context)
    {
        String s = context.getNode().getNodeAttributeValue(qname_);
        // A missing attribute gives the empty string, as the string value of an empty node-set
        // does in XPath.
        return (s == null) ? "" : s;
    }

    public double toNumberValue(XPathContext context)
    {
        // Converts the string value, so a missing attribute converts exactly as an empty string
        // would.
        return XString.toNumberValue(toStringValue(context));
    }

    public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet)
    {
        XmlCursor node = toAttribute(context);
        if (node != null)
        {
            // The node is added while the cursor is on the attribute, and only then is the cursor
            // moved back to its element.
            nodeSet.addNode(node);
            node.toParent();
        }
    }

    public XNodeSet toNodeSet(XPathContext context, int nodeSetOrdering)
    {
        XmlCursor node = toAttribute(context);
        if (node != null)
        {
            // The single-node set is built before toParent for the same reason.
            XSingleNodeSet nodeSet = new XSingleNodeSet(node);
            node.toParent();
            return nodeSet;
        }
        else
            return XEmptyNodeSet.INSTANCE;
    }

    public XmlCursor toNode(XPathContext context)
    {
        XmlCursor node = toAttribute(context);
        if (node != null)
        {
            // A duplicate is taken so the result stays on the attribute once the context cursor
            // moves back.
            XmlCursor result = node.duplicate();
            node.toParent();
            return result;
        }
        else
            return null;
    }

    private XmlCursor toAttribute(XPathContext context)
    {
        XmlCursor node = context.getNode();
        // On success the context cursor itself has moved to the attribute, so each caller must
        // restore it with toParent.
        return node.toAttribute(qname_) ? node : null;
    }

    protected int getArgumentTypeImpl(int i, int exprResultType)
    {
        // This expression has no arguments; any argument would be
        // a general Expression.
        return 0;
    }

    protected Expression getArgumentImpl(int i)
    {
        return null;   // expression has no arguments
    }

    protected void setArgumentImpl(int i, Expression expr)
    {
    }

    public int getArgumentCount()
    {
        return 0;
    }

    public boolean canCreateModelWalker()
    {
        return true;
    }

    public ModelWalker getModelWalker() throws XPathException
    {
        // The walker comes from the attribute axis with this step's node test.
        return getAxis().getModelWalker(nodeTest_);
    }
}
