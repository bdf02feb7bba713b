package com.allezo.xml;

/**
 * An implementation of a simple XML NodeSet for use with the XML4C2 API.
 */
public class SwNodeSet implements NodeSet {
    private XMLDocument document;
    private int exprIndex;
    private int nodeSetPtr; 
    private int nextNodePtr;
    private int nextNodeIndex;
    private int nodeCount; 
    /**
     * Chooses the walk: false steps an index over a query result, true follows the attribute
     * pointer chain.
     */
    private boolean isAttributeNodeSet;

    private native int jSwGetNodeSet(int documentHandle, int exprIndex);
    private native int jSwGetNode(int swNodeSet, int index);
    private native int jSwGetCount(int swNodeSet);
    private native int jSwGetAttributeNodeCount(int swNodeSet);
    private native int jSwGetNextAttributeNode(int swAttrNode);

    /**
     * Create a simple XML NodeSet. An XPath query is executed on a 
     * document and its resulting node set is used in this constructor.
     *
     * @param document the document the query is run on
     * @param exprIndex index into array of tokenized XPath expressions
     */
    public SwNodeSet(XMLDocument document, int exprIndex) {
        this.document = document;
        this.exprIndex = exprIndex;
        nextNodeIndex = 0;
        // The count is read once here; getNodeCount returns this cached value.
        nodeSetPtr = jSwGetNodeSet(document.getDocumentHandle(), exprIndex);
        nodeCount = jSwGetCount(nodeSetPtr);
        isAttributeNodeSet = false;
    }

    /**
     * Create a node set over a chain of attribute nodes.
     *
     * @param swNodeSet a handle to the first attribute node
     */
    public SwNodeSet (int swNodeSet) {
        // nodeSetPtr keeps the first attribute so getFirstNode can restart the chain; nextNodePtr
        // is the cursor.
        nextNodePtr = nodeSetPtr = swNodeSet;
        nodeCount = jSwGetAttributeNodeCount(swNodeSet);
        isAttributeNodeSet = true;
    }

    /**
     * Returns the first node from this node set.
     *
     * @return Node, null if there are none
     */
    public Node getFirstNode () {
        if (isAttributeNodeSet == false) {
            nextNodeIndex = 0;
            if (nodeCount > 0) {
                // The post-increment leaves the cursor at 1, so the next getNextNode returns the
                // second node.
                int l = jSwGetNode(nodeSetPtr, nextNodeIndex++);
                if (l != 0) {
                    return new SwNode(l);
                }
            }
        } else {
            if (nodeSetPtr != 0) {
                // The cursor moves past the first attribute before it is returned, so getNextNode
                // starts at the second.
                nextNodePtr = jSwGetNextAttributeNode(nodeSetPtr);
                return new SwNode(nodeSetPtr);
            }
        }
        return null;
    }

    /**
     * Returns the next node from this node set.
     *
     * @return Node, null if there are none
     */
    public Node getNextNode () {
        if (isAttributeNodeSet == false) {
            if (nextNodeIndex < nodeCount) {
                int l = jSwGetNode(nodeSetPtr, nextNodeIndex++);
                // A zero handle ends the walk with null even when the index is still below
                // nodeCount.
                if (l != 0) {
                    return new SwNode(l);
                }
            }
        } else {
            if (nextNodePtr != 0) {
                Node node = new SwNode(nextNodePtr);
                // The current node is wrapped before the cursor advances; a zero pointer marks the
                // end of the chain.
                nextNodePtr = jSwGetNextAttributeNode(nextNodePtr);
                return node;
            }
        }
        return null;
    }

    /**
     * Returns the total number of nodes in this node set.
     *
     * @return the total number of nodes in this node set.
     */
    public int getNodeCount () {
        return nodeCount;
    }

		/**
		 * Not implemented for SwNodeSet.
		 *
		 * @return null
		 */
    public Node getNode (int idx) {
			// Always null, so callers must walk with getFirstNode and getNextNode.
			return null;
		}
}
