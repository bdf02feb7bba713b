package com.allezo.xml;

/**
 * Implementation of a simple XML node for use with the XML4C2 API.
 */
public class SwNode implements Node {
    /**
     * Every native call takes the node as the int handle held in nodePtr; no other node state is
     * passed across.
     */
    private native int jSwGetNodeType (int node);
    private native String jSwGetStringValue (int node);
    private native String jSwGetNodeValue (int node);
    private native String jSwGetPrefix (int node);
    private native String jSwGetLocalName (int node);
    private native int jSwGetAttributeNodeSet (int node);
    private native String jSwGetAttribute (int node, String name);

    private int nodePtr;
    private short nodeType;

    /**
     * Constructor
     *
     * @param node a handle to an underlying XC4C node structure
     */
    public SwNode (int node) {
        nodePtr = node;
				// Native type codes 1, 2 and 3 become the Node constants; any other code becomes
				// UNSUPPORTED_NODE, so getNodeType never returns a raw native code.
				int nodeType = jSwGetNodeType(nodePtr);
				if (nodeType == 1) {
            this.nodeType = ELEMENT_NODE;
        } else if (nodeType == 2) {
            this.nodeType = ATTRIBUTE_NODE;
        } else if (nodeType == 3) {
            this.nodeType = TEXT_NODE;
        } else {
            this.nodeType = UNSUPPORTED_NODE;
        }
    }

    /**
     * Get the node's type.
     *
     * @return short node type
     */
    public short getNodeType () {
        return nodeType;
    }

    /**
     * Get the node's "string value."
     *
     * <ul>
     * <li>for a text node, the text of the node.</li>
     * <li>for an element node, the concatenation of all text node
     * children, in document order.</li>
     * <li>for an attribute node, the attribute value</li>
     * </ul>
     *
     * @return String the node value
     */
    public String getStringValue () {
				String value = jSwGetStringValue(nodePtr);
				// A null from the native side becomes "", so this method never returns null;
				// getNodeValue passes null through unchanged.
				if (value == null) {
						value = "";
				}
				return value;
    }

    /**
     * Get the node's value.
     *
     * <ul>
     * <li>for a text node, the string value of the node.</li>
     * <li>for an attribute node, the attribute value</li>
     * </ul>
     *
     * @return String the node value
     */
    public String getNodeValue () {
        return jSwGetNodeValue(nodePtr);
    }
    
    /**
     * Get the node's XML prefix.
     *
     * This method applies to element and attribute nodes.
     *
     * @return String the node prefix
     */
    public String getPrefix () {
        String prefix=null;
        // Only element and attribute nodes reach the native call; every other type gets null
        // without crossing into native code.
        if (nodeType == ELEMENT_NODE || nodeType == ATTRIBUTE_NODE) {
            prefix = jSwGetPrefix(nodePtr);
        }
        return prefix;
    }

    /**
     * Get the node's local name.
     *
     * This method applies to element and attribute nodes.
     *
     * @return String the node's name without the prefix
     */
		public String getLocalName() {
			String name=null;
			if (nodeType == ELEMENT_NODE || nodeType == ATTRIBUTE_NODE) {
				return jSwGetLocalName(nodePtr);
			}
			return name;
		}

    /**
     * Get the node's Qualified Name.
     *
     * This method applies to element and attribute nodes.  It returns the
     * Qualified Name of an element or null, otherwise.
     *
     * @return String A Qualified Name
     */
		public String getQName() {
			String name=null;
			if (nodeType == ELEMENT_NODE || nodeType == ATTRIBUTE_NODE) {
				String prefix = getPrefix();
				String localName = getLocalName();
				// A null prefix yields the bare local name; prefix "a" with local name "b" yields
				// "a:b".
				if (prefix != null) {
					name = prefix+":"+localName;
				} else {
					name = localName;
				}
			}
			return name;
		}

    /**
     * Get the node's attributes.
     *
     * This method applies to element nodes.  It returns the
     * attribute nodes as a NodeSet.
     *
     * @return NodeSet the node's attributes
     */
    public NodeSet getAttributeNodeSet () {
			NodeSet set = null;
				// Only elements have an attribute set; every other node type returns null rather
				// than an empty set.
				if (nodeType==ELEMENT_NODE) {
						int swNodeSet = jSwGetAttributeNodeSet(nodePtr);
						set = new SwNodeSet(swNodeSet);
				}
				return set;
    }

    /**
     * Get an attribute's value by its Qualified Name.
     *
     * This method applies to element nodes.
     *
     * @param qName a Qualified Name
     * @return String attribute value
     */
    public String getAttribute (String qName) {
				return jSwGetAttribute(nodePtr,qName);
    }

		/**
		 * Get the node's position within the document. For Sw Nodes returns
		 * the value -1.
		 *
		 * @return int always returns -1
		 */
		public int getTokenIndex() {
			// Always -1 because these nodes have no position in a tokenized document; code that
			// looks nodes up by token index gets -1 for them.
			return -1;
		}
}
