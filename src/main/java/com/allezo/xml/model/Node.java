package com.allezo.xml.model;

import com.allezo.xml.NodeType;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;

/**
 * The interface <code>Node</code> represents a node in an
 * internal model
 */
public interface Node extends NodeType {
    /**
     * Gets the numeric type of this node.
     * @return the numeric node type
     */
    public int getType();

    /**
     * Gets the textual type of this node.
     * @see NodeType
     * @return the textual node type name
     */
    public String getTypeName();

    /**
     * Gets the root node of this model.
     * NOTE: This is an internal function with limited use outside
     * NOTE: of the internal model package.
     * @return the root node
     */
    public RootNode getRoot();

    /**
     * Gets the parent of this node.
     * @return the parent, or <code>null</code> if this model has no parent
     */
    public Node getParent();

    /**
     * Gets the number of children of this node.
     * @return the number of children
     */
    public int getChildCount();

    /**
     * Gets the first child of this node.
     * @return the child, or <code>null</code> if this node has no children
     */
    public Node getFirstChild();

    /**
     * Gets the next <b>following</b> sibling of this node.
     * @return requested sibling, or <code>null</code> if no such node
     */
    public Node getNextSibling();

    /**
     * Gets the <b>preceding</b> sibling of this node.
     * @return requested sibling, or <code>null</code> if no such node
     */
    public Node getPrevSibling();

    /**
     * Gets the first sibling of this node.
     * @return the first sibling
     */
    public Node getFirstSibling();

    /**
     * Gets the cacheable Node for this Node
     * A Node may have a non-cacheable proxy, if it is not really a
     * node in the current document. If this is the case, this method
     * will return the corresponding cacheable node.
     * @return the cacheable node, never null
     */
    public Node getCacheableNode();

    /**
     * Gets the value of this node.
     * @return the node value
     */
    public String getValue();

    /**
     * Gets the qualified name of this node.
     * @return the QName, or <code>null</code> if this node has no name
     */
    public QName getQName();

    /**
     * Gets the name of this node.
     * @return the node name, or <code>null</code> if this node has no name
     */
    public String getName();

    /**
     * Gets the local name of this node minus prefix.
     * @return the node name, or <code>null</code> if this node has no name
     */
    public String getLocalName();

    /**
     * Gets the prefix of this node.
     * @return the node prefix, or <code>null</code> if this node has no prefix
     */
    public String getPrefix();

    /**
     * Gets the namespace URI of this node.
     * @return the node namespace, or <code>null</code> if this node has
     * no namespace URI
     */
    public String getNamespaceUri();

    /**
     * Gets a flag indicating whether this node has the specified name.
     * @param qname
     * @return <code>true</code> if this node has the specified name
     * (prefix and local name)
     */
    public boolean hasName(QName qname);

    /**
     * Gets a flag indicating whether this node has the specified namespace URI.
     * @param qname
     * @return <code>true</code> if this node has the specified namespace URI
     */
    public boolean hasNamespaceUri(QName qname);

    /**
     * Gets the attributes of this node.
     * @return the attribute nodes, or <code>null</code> if this node is not an
     * element
     */
    public Node[] getAttributes();

    /**
     * Gets the language attribute declared for this node.
     * @return the language declaration, or <code>null</code>
     */
    public String getLanguage();

    /**
     * Gets the base URI attribute declared for this node.
     * @return the base URI declaration, or <code>null</code>
     */
    public String getBaseUri();

    /**
     * Gets the namespace declarations for this node.
     * If this node is an element, the nodes represent the applicable
     * namespace declarations within this element.
     * If this node is not an element, the resulting nodes represent the
     * applicable namespace declarations of the parent element.
     * The namespaces are presented in the same order as they were parsed.
     * @return the namespace nodes
     */
    public Node[] getNamespaceNodes();

    /**
     * Gets the namespace declarations applicable to this node.
     * If this node is an element, the nodes represent the applicable
     * namespace declarations in scope for this element.
     * If this node is not an element, the resulting nodes represent the
     * applicable namespace declarations in scope for the parent element.
     * @return the namespace nodes
     */
    public NamespaceDecl getNamespaceDecl();

    /**
     * Gets the internal id value of this node.
     * @return the id
     */
    public int getLocalId();

    /**
     * Gets the model-global id of this node.
     * @return the id
     */
    public String getGlobalId();

    /**
     * Compares this node to another to check if it chronologically preceeds
     * the given node in a pre-order tree traversal.
     * Applications may not assume any meaning of the non-null value returned.
     * @param other the node to compare with
     * @return a positive value if this node follows the other node,
     * a negative value if this node precedes the other node,
     * or zero if they are identical
     */
    public int compareToNode(Node other);

    /**
     * Gets a flag indicating whether the given node represents the same
     * node as this one.
     * @return <code>true</code> if the given node is the same as this one
     */
    public boolean equalsNode(Node n);

    /**
     * Gets the line number of the source document the data of this node
     * came from.
     * @return the line number, or -1 if not applicable
     */
    public int getLineNumber();

    /**
     * Accepts a visitor for doing a scan of this node and all its children.
     * @param visitor the visitor to accept
     */
    public void accept(NodeVisitor visitor);

    /**
     * equals and hashCode are redeclared so that identity of model nodes is part of this contract.
     * AbstractNode treats any Node for which equalsNode returns true as equal, so implementations
     * must keep equalsNode symmetric for equals to stay symmetric.
     */
    public boolean equals(Object other);
    /**
     * Must agree with equals. Two nodes that are equal by equalsNode must return the same hash,
     * and AbstractNode meets this by hashing the global id, so equal nodes must share a global id.
     */
    public int hashCode();
    public String toString();


    /**
     * Creates a ModelCursor for this Node.
     * @return the cursor
     */
    public ModelCursor toCursor();
}
