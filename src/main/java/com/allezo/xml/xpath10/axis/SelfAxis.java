/*
 * The context node itself is the only candidate, so there is never more than one result and the
 * cursor never moves.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * Implements the self axis.
 */
public class SelfAxis extends Axis implements ModelWalker {
    
    /**
     * Reference to the self axis instance.
     */
    public static final Axis INSTANCE = new SelfAxis();
    
    private SelfAxis() {
        super("self", true, true);
    }
    
    public int getMaxResultSize(NodeTest nodeTest) {
        return 1;
    }
    
    public int getMinResultSize(NodeTest test) {
        // Compares by identity with the shared ALL instance, such as node() from
        // NodeTypeTest.getTest, which reports a minimum of 1. Any other test, even an equal but
        // separate object, reports 0.
        return (test == NodeTypeTest.ALL) ? 1 : 0;
    }
    
    public void getNodes(XmlCursor contextNode, NodeTest nodeTest, XMutableNodeSet nodeSet) {
        if (nodeTest.match(contextNode, NodeType.ELEMENT)) {
            nodeSet.addNode(contextNode);
        }
    }
    
    public boolean gotoFirstNode(XmlCursor contextNode, NodeTest nodeTest) {
        return nodeTest.match(contextNode, NodeType.ELEMENT);
    }
    
    public ModelWalker getModelWalker() {
        return this;
    }
    
    /**
     * Succeeds without moving, so a wrapping NodeTestWalker tests the context node once;
     * gotoNextNode then ends the walk.
     */
    public boolean gotoFirstNode(XmlCursor contextNode) {
        return true;
    }
    
    public boolean gotoNextNode(XmlCursor lastNode) {
        return false;
    }
}
