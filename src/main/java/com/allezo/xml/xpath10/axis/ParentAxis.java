/*
 * Implements the parent axis, acting as its own single-step walker. The first step moves the
 * cursor to the parent and there is never a next step, so at most one node results.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * Implements the parent axis.
 */
public class ParentAxis extends Axis implements ModelWalker {
    
    /**
     * Reference to the parent axis instance.
     */
    public static final Axis INSTANCE = new ParentAxis();
    
    private ParentAxis() {
        super("parent", true, false);
    }
    
    public int getMaxResultSize(NodeTest nodeTest) {
        return 1;
    }
    
    public void getNodes(XmlCursor contextNode, NodeTest nodeTest, XMutableNodeSet nodeSet) {
        // The cursor moves to the parent before the test and stays there even if the test fails.
        // If there is no parent, nothing is added.
        if (contextNode.toParent()) {
            // ELEMENT is passed as the principal type for the test.
            if (nodeTest.match(contextNode, NodeType.ELEMENT)) {
                nodeSet.addNode(contextNode);
            }
        }
    }
    
    public ModelWalker getModelWalker() {
        return this;
    }
    
    public boolean gotoFirstNode(XmlCursor contextNode) {
        return contextNode.toParent();
    }
    
    public boolean gotoNextNode(XmlCursor contextNode) {
        return false;
    }
    
}
