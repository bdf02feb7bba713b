package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.axis.RootAxis;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XSingleNodeSet;

/**
 * Handles expressions that begin from root. That is, the context node is ignored.
 */
public class RootPath extends SimpleLocationStep {

    /** root axis singleton. */
    public static final RootPath INSTANCE = new RootPath();

    /** private constructor - singleton. */
    private RootPath() {
        // The root axis with a node() test always selects exactly the document root.
        super(RootAxis.INSTANCE, NodeTypeTest.ALL);
    }

    /**
     * The root path always yields exactly one node.
     */
    public int getMaxResultSize() {
        return 1;
    }
    
    // Expression methods

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#toXObject
     */
    public XObject toXObject(XPathContext context, int nodeSetHint) {
        XmlCursor node = context.getNode();
        // The context cursor is moved to the root only while the result is built, then restored.
        node.pushPosition();
        node.toRoot();
        XObject result = new XSingleNodeSet(node);
        node.popPosition();
        return result;
    }

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#toNode
     */
    public XmlCursor toNode(XPathContext context) {
        XmlCursor node = context.getNode();
        // Unlike the other methods here, this moves the context cursor itself and returns that
        // same cursor without restoring it.
        node.toRoot();
        return node;
    }

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#toNodeSet
     */
    public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet) {
        XmlCursor node = context.getNode();
        node.pushPosition();
        node.toRoot();
        nodeSet.addNode(node);
        node.popPosition();
    }
        
}
