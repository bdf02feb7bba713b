package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.axis.NodeTestWalker;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * Simple location step.
 * 
 * This class makes some of the LocationStep methods a bit more efficient.
 */
public class SimpleLocationStep extends LocationStep {

    /** 
     * Constructor.
     */
    public SimpleLocationStep(Axis axis, NodeTest nodeTest) {
        super(axis, nodeTest);
    }

    // Axis methods

    /**
     * @see com.allezo.xml.xpath10.expr.path.LocationStep#getMinResultSize
     */
    public int getMinResultSize() {
        return axis_.getMinResultSize(nodeTest_);
    }

    // Expression methods.
    
    /**
     * @see com.allezo.xml.xpath10.expr.Expression#toNumberValue
     */
    public double toNumberValue(XPathContext context) {
        // The number is parsed from the string value, so no matching node gives the number of an
        // empty string.
        return XString.toNumberValue(toStringValue(context));
    }

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#toStringValue
     */
    public String toStringValue(XPathContext context) {
        XmlCursor node = context.getNode();
        node.pushPosition();
        // No matching node gives the empty string, which is the string value of an empty node set.
        String result = (toNode(node)) ? node.getNodeValue() : "";
        node.popPosition();
        return result;
    }

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#toBooleanValue
     */
    public boolean toBooleanValue(XPathContext context) {
        XmlCursor node = context.getNode();
        node.pushPosition();
        // True exactly when the axis has at least one node that passes the test.
        boolean result = toNode(node);
        node.popPosition();
        return result;
    }


    // NodeExpression methods

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#toNodeSet
     */
    public XNodeSet toNodeSet(XPathContext context, int nodeSetOrdering) {
        // maxAxisResultSize_ is passed as a size hint for the new set.
        XMutableNodeSet nodeSet = XNodeSetFactory.create(nodeSetOrdering, maxAxisResultSize_); 
        getNodes(context.getNode(), nodeSet);
        return nodeSet;
    }

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#toNode
     */
    public XmlCursor toNode(XPathContext context) {
        XmlCursor node = context.getNode();
        // Moves the context cursor itself, without push or pop. Returns null when no node matches.
        return (axis_.gotoFirstNode(node, nodeTest_)) ? node : null; 
    }

    /**
     * Moves the cursor to the first node of this step.
     * @return true if such a node exists.
     */
    public boolean toNode(XmlCursor node) {
        return axis_.gotoFirstNode(node, nodeTest_);
    }

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#toNodeSet
     */
    public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet) {
        getNodes(context.getNode(), nodeSet);
    }
 
    /**
     * Adds the nodes of this step to the node set; for ordering 4 only the first node.
     */
    private void getNodes(XmlCursor node, XMutableNodeSet nodeSet) { 
        // The push/pop pair leaves the caller's cursor where it was, whichever branch runs.
        node.pushPosition();
        if (nodeSet.getOrdering() != 4) {
            axis_.getNodes(node, nodeTest_, nodeSet);
        } else {
            // For ordering 4 the axis stops at the first match instead of collecting every node.
            if (axis_.gotoFirstNode(node, nodeTest_)) {
                nodeSet.addNode(node);
            }
        }
        node.popPosition();
    }
    

    // ModelExpression methods

    /**
     * @see com.allezo.xml.xpath10.expr.ModelExpression#getModelWalker
     */
    public ModelWalker getModelWalker() {
        // A node() test accepts every node, so the axis walker is used without an extra test
        // filter.
        return (nodeTest_ == NodeTypeTest.ALL) 
            ? axis_.getModelWalker()
            : new NodeTestWalker(nodeTest_, axis_.getPrincipalNodeType(), axis_.getModelWalker());
    }

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#canCreateModelWalker
     */
    public boolean canCreateModelWalker() {
        // Always true, which lets chains of simple steps use a model walker.
        return true;
    }

    // Expression methods

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#replaceExpression
     */
    public void replaceExpression(Expression oldExpr, Expression newExpr) {
        // nothing to do
    }

}
