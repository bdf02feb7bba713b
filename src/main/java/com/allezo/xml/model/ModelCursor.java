package com.allezo.xml.model;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.IdNameList;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;
import com.allezo.xml.name.QNameData;
import com.allezo.xml.name.QNamePool;

/**
 * A cursor over a node model.
 */
public class ModelCursor extends XmlCursor {

    /**
     * Linear search by equalsNode. The node must occur in nodes, otherwise
     * IllegalArgumentException is thrown.
     */
    private static int indexOf(Node[] nodes, Node x) {
        for (int i=0; i < nodes.length; i++) {
            if (nodes[i].equalsNode(x))
                return i;
        }
        // Should never happen!!
        throw new IllegalArgumentException("index not found");
    }


    /**
     * A 'singly linked stack'-like implementation of a cursor's position.
     *
     * A {@code NodePosition} should only be used as a reference to a
     * node in the tree from which it was generated.
     */
    private static class NodePosition implements Position {

        /**
         * The previous node position.
         */
        private NodePosition prev;
        /**
         * The node the position refers to.
         */
        private Node node;
        /**
         * The attribute or namespace index, only used if node is an
         * attribute or a namespace.
         */
        private int index;

        /**
         * Create a position object bound to the given Node.
         */
        public NodePosition(NodePosition prev, Node node, int index) {
            // prev is the entry that was on top of the stack, so each saved position also records
            // the stack beneath it.
            this.prev = prev;
            this.node = node;
            this.index = index;
        }

        /**
         * Returns the local id of the node.
         */
        public int getNodeSerialId() {
            return node.getLocalId();
        }

    }


    /**
     * Iterates the ancestors of a node from the root downwards.
     */
    private static class AncestorIterator implements Iterator {
        private ModelCursor cursor_;
        private Node nextNode_;
        private Node lastNode_; // the original cursor's node


        /**
         * lastNode_ is the final node visited: the cursor's node, or its parent when includeSelf
         * is false.
         */
        public AncestorIterator(ModelCursor cursor, boolean includeSelf) {
            cursor_ = cursor;
            lastNode_ = cursor.getNode();

            if (! includeSelf) {
                lastNode_ = lastNode_.getParent();
            }
            // On the root with includeSelf false there is no last node. nextNode_ stays null and
            // next returns false at once.
            if (lastNode_ != null) {
                nextNode_ = lastNode_.getRoot();
            }
        }

        /**
         * Moves the cursor to the next ancestor, starting at the root and
         * ending at the last node to visit.
         *
         * @return false if all ancestors have been visited
         */
        public boolean next() {
            if (nextNode_ != null) {
                // Each call moves the cursor itself, so callers that need the old position must
                // save it first. setNode also clears the element-end state and recomputes the
                // attribute or namespace index.
                cursor_.setNode(nextNode_);

                if (nextNode_.equals(lastNode_)) {
                    // The last ancestor - no more 'next' after this.
                    nextNode_ = null;
                    return true;
                }

                // nextNode_ is always an ancestor of lastNode_, so walking up from lastNode_
                // reaches the child of nextNode_ on that path before x becomes null. For root, a,
                // b with b last, the calls visit root, a, b and then return false.
                for (Node x = lastNode_; true; x = x.getParent()) {
                    Node xParent = x.getParent();
                    if (xParent != null && xParent.equalsNode(nextNode_)) {
                        nextNode_ = x;
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * The node the Cursor currently refers to.
     */
    private Node node_;

    /**
     * The attribute or namespace index the cursor points to. Only used
     * if the cursor refers to an attribute or a namespace.
     */
    private int index_;
    /**
     * True once toNextNode has left an element's content. node_ still holds the element, but
     * getNodeType reports ELEMENT_END and getNodeValue returns "".
     */
    private boolean onElementEnd_;

    /**
     * A pointer to the top node position.
     */
    private NodePosition position_;

    /**
     * The names of the id attributes used by {@code toElementById}.
     */
    private IdNameList idDefs_;

    ////////////////////////////////////////////////////////////////////////////
    // constructor/initialization

    public ModelCursor(Node node) {
        // node must not be null. setNode derives index_ when it is an attribute or namespace.
        setNode(node);
    }

    private ModelCursor(ModelCursor cursor) {
        // The copy starts with an empty position stack and is never at an element end.
        node_ = cursor.node_;
        index_ = cursor.index_;
        idDefs_ = cursor.idDefs_;
    }

    public Node getNode() {
        return node_;
    }

    /**
     * Sets the underlying node. If {@code node} is an attribute or namespace,
     * the index is set accordingly.
     */
    private void setNode(Node node) {
        node_ = node;
        onElementEnd_  = false;
        // An attribute or namespace node needs a parent whose array contains it, otherwise indexOf
        // throws.
        if (node.getType() == NodeType.ATTRIBUTE) {
            index_ = indexOf(node.getParent().getAttributes(), node);
        }
        else if (node.getType() == NodeType.NAMESPACE) {
            index_ = indexOf(node.getParent().getNamespaceNodes(), node);
        }
    }

    public void setIdDefs(IdNameList idDefs) {
        idDefs_ = idDefs;
    }

    ////////////////////////////////////////////////////////////////////////////
    // property lookup

    public int getNodeType() {
        return onElementEnd_ ? NodeType.ELEMENT_END : node_.getType();
    }

    public String getDocumentBaseUri() {
        return node_.getRoot().getDocumentBaseUri();
    }

    public int getDocumentId() {
        return node_.getRoot().getDocumentId();
    }

    public int getNodeSerialId() {
        return node_.getLocalId();
    }

    public String getNodeGlobalId() {
        return node_.getGlobalId();
    }

    public QNamePool getQNamePool() {
        return node_.getRoot().getNodeNamePool();
    }

    public QName getNodeQName() {
        return node_.getQName();
    }

    public void getNodeQNameData(QNameData qnameData) {
        throw new UnsupportedOperationException();
    }
    
    public String getNodeName() {
        return node_.getName();
    }

    public String getNodeNamespaceUri() {
        return node_.getNamespaceUri();
    }

    public String getNodePrefix() {
        return node_.getPrefix();
    }

    public String getNodeLocalName() {
        return node_.getLocalName();
    }

    public boolean hasNodeQName(QName qname)
    {
        return node_.hasName(qname);
    }

    public boolean hasNodeNamespaceUri(QName qname)
    {
        return node_.hasNamespaceUri(qname);
    }

    public String getNodeValue() {
        return onElementEnd_ ? "" : node_.getValue();
    }

    public String getNodeBaseUri() {
        return node_.getBaseUri();
    }

    public String getNodeLanguage() {
        return node_.getLanguage();
    }

    public NamespaceDecl getNamespaceDecl() {
        return node_.getNamespaceDecl();
    }

    ////////////////////////////////////////////////////////////////////////////
    // navigation

    /**
     * Moves to a node and tests whether a node was moved to.
     *
     * @return true if move was made
     */
    private boolean toNode(Node node) {
        // A null target leaves the cursor unchanged, so callers can return the result directly.
        // index_ is not touched here; toNextAttrOrNamespace sets it before the call.
        if (node != null) {
            node_ = node;
            onElementEnd_  = false;
            return true;
        }
        return false;
    }

    public boolean toParent() {
        return toNode(node_.getParent());
    }

    public boolean toDocumentElement() {
        // Finds the first element child of the root, wherever the cursor currently is.
        return toNode(getFirstChild(0, node_.getRoot()));
    }

    public void toRoot() {
        toNode(node_.getRoot());
    }

    public boolean toFirstChild() {
        return toNode(node_.getFirstChild());
    }

    public boolean toFirstChild(int nodeType) {
        return toNode(getFirstChild(nodeType, node_));
    }

    private Node getFirstChild(int nodeType, Node node) {
        for (Node c = node.getFirstChild(); c != null; c= c.getNextSibling()) {
            if (c.getType() == nodeType) {
                return c;
            }
        }
        return null;
    }

    public boolean toNextSibling() {
        return toNode(node_.getNextSibling());
    }

    public boolean toPreviousSibling() {
        return toNode(node_.getPrevSibling());
    }

    public boolean toFirstSibling() {
        return toNode(node_.getFirstSibling());
    }
    
    public boolean toNextSibling(int nodeType) {
        for (Node c = node_.getNextSibling(); c != null; c = c.getNextSibling()) {
            if (c.getType() == nodeType)
                return toNode(c);
        }
        return false;
    }

    public boolean toElementById(String id) {
        // The root's own id lookup is tried first. The attribute scan with idDefs_ runs only when
        // that gives null, and it returns false when idDefs_ is null.
        return
            toNode(node_.getRoot().getElementForId(id)) ||
            toElementById(id, idDefs_);
    }

    public boolean hasNodeChild()
    {
        return node_.getFirstChild() != null;
    }

    public int getNodeChildCount()
    {
        return node_.getChildCount();
    }

    public boolean toNextAttribute() {
        return toNextAttrOrNamespace(true);
    }

    public boolean toNextNamespace() {
        return toNextAttrOrNamespace(false);
    }

    private boolean toNextAttrOrNamespace(boolean isAttrCall)
    {
        Node[] nodes;
        int type = node_.getType();

        switch(type) {
            case NodeType.ELEMENT:
                nodes = isAttrCall ?
                    node_.getAttributes() : node_.getNamespaceNodes();
                if (nodes != null && nodes.length > 0) {
                    index_ = 0;
                    return toNode(nodes[index_]);
                }
                break;

            case NodeType.ATTRIBUTE:
            case NodeType.NAMESPACE:
                // Continues only within the same kind. An attribute call from a namespace node, or
                // the reverse, returns false without moving.
                if (isAttrCall == (NodeType.ATTRIBUTE == type)) {
                    nodes = isAttrCall ?
                        node_.getParent().getAttributes() :
                        node_.getParent().getNamespaceNodes();
                    // With three attributes, successive calls reach indexes 0, 1 and 2. The fourth
                    // returns false, and the cursor stays on the last attribute.
                    if (index_ < nodes.length - 1) {
                        return toNode(nodes[++index_]);
                    }
                }
                break;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // aggregations

    public XmlCursor.Iterator getAncestors(boolean isIncludeSelf) {
        return new AncestorIterator(this, isIncludeSelf);
    }

    public boolean toNextNode() {
        // Document order with an extra element-end step. An element without children is reported
        // once as itself and once as its end.
        switch(getNodeType()) {
            case NodeType.ELEMENT:
                if (! toFirstChild()) {
                    onElementEnd_ = true;
                }
                return true;

            case NodeType.ATTRIBUTE:
                // From an attribute the walk continues at the owning element's first child, or at
                // its end when it has none.
                toParent();
                break;

            case NodeType.ROOT:
                // The root has no end step, so a root without children returns false.
                return toFirstChild();

            default: 
                if (toNextSibling()) {
                    return true;
                }
                // Climbs until a following sibling exists, reporting each element passed on the
                // way up as its end first. Returns false only after climbing past the root.
                for (; true; ) {
                    if (toParent()) {
                        if (node_.getType() == NodeType.ELEMENT) {
                            onElementEnd_ = true;
                            return true;
                        }
                    }
                    else {
                        return false;
                    }
                    if (toNextSibling()) {
                        return true;
                    }
                }
        }
        if (! toFirstChild()) {
            onElementEnd_ = true;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    // duplicate/move

    public XmlCursor duplicate() {
        return new ModelCursor(this);
    }

    public boolean isDuplicate(XmlCursor cursor) {
        // The same document here means the very same root instance.
        return (cursor instanceof ModelCursor)
            && (((ModelCursor) cursor).node_.getRoot() == this.node_.getRoot());
    }

    ////////////////////////////////////////////////////////////////////////////
    // etc

    public int getNodeLineNumber() {
        return node_.getLineNumber();
    }

    public String getCursorName() {
        return "NodeCursor[" + node_.getRoot().getModelName() + ']';
    }

    ////////////////////////////////////////////////////////////////////////////
    // push/pop

    public void pushPosition() {
        position_ = getPositionInternal();
    }

    public boolean popPosition(boolean discard) {
        if (position_ == null) {
            throw new IllegalStateException("no position to restore");
        }
        if (! discard) {
            setPositionInternal(position_);
        }
        position_ = position_.prev;
        return discard;
    }

    public Position getPosition() {
        return getPositionInternal();
    }

    public NodePosition getPositionInternal() {
        // The new position links to the current stack top, so setPosition with it also restores
        // the stack as it was then.
        return new NodePosition(position_, node_, index_);
    }

    public void setPosition(Position position) {
        // Only positions from a tree with the same root instance are accepted. Any other position
        // causes IllegalArgumentException.
        if ((position instanceof NodePosition)
            && (((NodePosition) position).node.getRoot() == node_.getRoot()))
        {
            NodePosition pos = (NodePosition) position;
            setPositionInternal(pos);
            // Resets the stack to what lay beneath this position when it was taken.
            position_ = pos.prev;
        }
        else {
            throw new IllegalArgumentException(
                "not a position of this cursor: " + position);
        }
    }

    public void setPositionInternal(NodePosition position) {
        node_ = position.node;
        index_ = position.index;
        onElementEnd_ = false;
    }
}
