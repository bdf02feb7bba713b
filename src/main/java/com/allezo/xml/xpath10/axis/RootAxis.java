/*
 * Always yields exactly one node, the document root, whatever node test is supplied. The minimum
 * and maximum result sizes are therefore both 1.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * Implements the root axis.
 */
public class RootAxis extends Axis implements ModelWalker {
    
    /** Reference to the root axis instance. */
    public static final Axis INSTANCE = new RootAxis();
    
    private RootAxis() {
        super("root", false, true);
    }
    
    public int getMaxResultSize(NodeTest nodeTest) {
        return 1;
    }
    
    public int getMinResultSize(NodeTest test) {
        return 1;
    }
    
    public void getNodes(XmlCursor contextNode, NodeTest nodeTest, XMutableNodeSet nodeSet) {
        // The node test is never consulted, so the root is added even for a test it would fail.
        // The cursor is left at the root.
        contextNode.toRoot();
        nodeSet.addNode(contextNode);
    }
    
    /**
     * Like the one-argument form, this moves to the root and reports success without applying the
     * test.
     */
    public boolean gotoFirstNode(XmlCursor contextNode, NodeTest nodeTest) {
        contextNode.toRoot();
        return true;
    }
    
    public ModelWalker getModelWalker() {
        return this;
    }
    
    public boolean gotoFirstNode(XmlCursor contextNode) {
        contextNode.toRoot();
        return true;
    }
    
    public boolean gotoNextNode(XmlCursor contextNode) {
        return false;
    }
    
}
