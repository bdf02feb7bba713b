package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.ModelWalker;
import com.allezo.xml.xpath10.walk.PrecedingSiblingWalker;

/**
 * Implements the preceding-sibling axis.
 *
 */
public class PrecedingSiblingAxis extends Axis implements ModelWalker {
    
    /**
     * Reference to the sole preceding-sibling axis instance.
     */
    public static final Axis INSTANCE = new PrecedingSiblingAxis();
    
    private PrecedingSiblingAxis() {
        super("preceding-sibling", false, false);
    }
    
    public void getNodes(XmlCursor contextNode, NodeTest nodeTest, XMutableNodeSet nodeSet) {
        // Attributes and namespaces are excluded before any cursor movement, so the set stays empty.
        int nodeType = contextNode.getNodeType();
        // attribute and namespace nodes have no siblings on this axis
        if (nodeType == NodeType.ATTRIBUTE || nodeType == NodeType.NAMESPACE) return;
        
        // Rewinds to the first sibling and walks forward until it reaches the context node again.
        // This gives document order and leaves the cursor back on the context. If the context is
        // the first sibling, nothing is added.
        int contextId = contextNode.getNodeSerialId();
        contextNode.toFirstSibling();
        while (contextNode.getNodeSerialId() != contextId) {
            if (nodeTest.match(contextNode, NodeType.ELEMENT)) {
                nodeSet.addNode(contextNode);
            }
            contextNode.toNextSibling();
        }
    }
    
    /**
     * A separate walker for document order. The proximity walker below steps backward instead,
     * nearest sibling first.
     */
    public ModelWalker getModelWalker() {
        return new PrecedingSiblingWalker();
    }
    public ModelWalker getProximityModelWalker() {
        return(this);
    }
    
    /**
     * The first and next steps are the same move. Each returns false once no earlier sibling
     * remains.
     */
    public boolean gotoFirstNode(XmlCursor contextNode) {
        return contextNode.toPreviousSibling();
    }
    
    public boolean gotoNextNode(XmlCursor contextNode) {
        return contextNode.toPreviousSibling();
    }
}
