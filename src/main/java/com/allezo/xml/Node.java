package com.allezo.xml;

/**
 * Interface for a simple XML node.
 */
public interface Node {
    /**
     * Elements.
     */
    public static final short ELEMENT_NODE = 1;
    /**
     * Attributes.
     */
    public static final short ATTRIBUTE_NODE = 2;
    /**
     * Text and CDATA Sections.
     */
    public static final short TEXT_NODE = 3;
		/**
		 * Unsupported Node Types.
		 */
		public static final short UNSUPPORTED_NODE = 99;

		/**
		 * Get the node's type.
		 *
		 * @return short node type
		 */
		public short getNodeType();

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
		public String getStringValue();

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
		public String getNodeValue();

    /**
     * Get the node's prefix.
     *
     * This method applies to element and attribute nodes.  It returns the
		 * XML prefix if the node is an element/attribute and null if the node is
		 * a namespace declaration.
     *
     * @return String textual prefix
     */
    public String getPrefix();

    /**
     * Get the node's Qualified Name.
     *
     * This method applies to element and attribute nodes.  It returns the
		 * Qualified Name of an element/attribute and null if the node is a
		 * namespace declaration.
     *
     * @return String A Qualified Name
     */
    public String getQName();

    /**
     * Get the node's local name.
     *
     * This method applies to element and attribute nodes.  It returns the
		 * local name of an element/attribute and null if the node is a namespace
		 * declaration.
     *
     * @return String The local name
     */
    public String getLocalName();

    /**
     * Get the node's attributes.
     *
     * This method applies to element nodes.
     *
     * @return NodeSet the node's attributes
     */
    public NodeSet getAttributeNodeSet();

    /**
     * Get an attribute's value by its Qualified Name.
     *
     * This method applies to element nodes.
     *
     * @param qName a Qualified Name
     * @return String attribute value
     */
    public String getAttribute(String qName);

	  /**
		 * Get this node's position within the tokenized XML document.
		 *
		 * @return int token index
		 */
		public int getTokenIndex();

}
