package com.allezo.xml.xpath10.axis;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * Filter a model walker using a node test.
 */
public class NodeTestWalker implements ModelWalker {
    
    /**
     * The wrapped walker does all cursor movement. This class only skips the nodes that fail the
     * test.
     */
    private ModelWalker walker_;
    private NodeTest nodeTest_;
    /**
     * Fixed for the walker's lifetime and passed to every match call.
     */
    private int principalType_;
    
    public NodeTestWalker(NodeTest nodeTest, int principalType, ModelWalker walker) {
        nodeTest_ = nodeTest;
        walker_ = walker;
        principalType_ = principalType;
    }
    
    /**
     * Match the first node.
     * Will check if matched against the test, and will continue along until
     * a match or a lack of more matches.
     * @param contextNode the current context; the cursor will be moved
     *        to the resulting matched node
     * @return <code>false</code> if no matches, or unable to handle first node.
     */
    public boolean gotoFirstNode(XmlCursor contextNode) {
        // The inner walker's first node has to be tested before advancing, hence do-while. When
        // there is no match, the cursor stays wherever the inner walker stopped.
        if (walker_.gotoFirstNode(contextNode)) {
            do {
                if (nodeTest_.match(contextNode, principalType_)) return true;
            } while (walker_.gotoNextNode(contextNode));
        }
        return false;
    }
    
    /**
     * Match the next node.
     * Will check if matched against the test, and will continue along until
     * the next match or a lack of matches.
     * @param contextNode the current context; the cursor will be moved
     *        to the resulting matched node
     * @return <code>false</code> if no more matches
     * @see XmlCursor
     */
    public boolean gotoNextNode(XmlCursor contextNode) {
        // The current node was already returned, so this advances before testing. A plain while
        // loop is used here, unlike gotoFirstNode.
        while (walker_.gotoNextNode(contextNode)) {
            if (nodeTest_.match(contextNode, principalType_)) return true;
        }
        return false;
    }
    
}
