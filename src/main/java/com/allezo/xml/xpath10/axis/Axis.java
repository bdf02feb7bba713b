package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * An Axis defines a navigation path in the model. Axii return a set of
 * nodes that are filtered by a NodeTest.
 * 
 */
public abstract class Axis
{
    /**
     * isForwardAxis and isDistinctAxis are fixed at construction, and subclasses pass constants.
     */
    protected Axis(String name, boolean isForwardAxis, boolean isDistinctAxis)
    {
        name_ = name;
        isForwardAxis_ = isForwardAxis;
        isDistinctAxis_ = isDistinctAxis;
    }

    /**
     * Returns <code>true</code> if the proximity positions of this axis are in
     * document order; <code>false</code> otherwise.
     */
    public boolean isForwardAxis() { return isForwardAxis_; }
    
    /**
     * Returns <code>true</code> if the nodes selected by this Axis are in
     * distinct document order; <code>false</code> otherwise.
     */
    public boolean isDistinctAxis() { return isDistinctAxis_; }

    /**
     * The default of 0 is the fallback that subclasses override with a specific bound.
     */
    public int getMaxResultSize(NodeTest test) { return 0; }

    public int getMinResultSize(NodeTest test) { return 0; }

    public int getPrincipalNodeType() { return NodeType.ELEMENT; }

    /**
     * Returns this Axis' name. This will be a valid XPath 1.0 axis specifier.
     */
    public final String getName() { return name_; }

    /**
     * Gets all the matching nodes. The nodes SHOULD be returned in document
     * order if isDistinctAxis() returns <code>true</code>.
     */
    public void getNodes(XmlCursor contextNode, NodeTest nodeTest, XMutableNodeSet result) {
        // The walk moves contextNode itself, so callers must not expect it to remain on the
        // context node.
        int nodeType = getPrincipalNodeType();
        ModelWalker walker = getModelWalker();
        // The same cursor is passed to gotoFirstNode and gotoNextNode, so each walker step starts
        // from the node the last step reached.
        for (boolean go = walker.gotoFirstNode(contextNode); go; go = walker.gotoNextNode(contextNode)) {
            if (nodeTest.match(contextNode, nodeType))
                result.addNode(contextNode);
        }
    }
    
    /**
     * Finds the first matching node. If more than one node is possible, it
     * SHOULD find the first node in document order. This method must return
     * <code>true</code> if the result of getNodes() would be a non-empty
     * NodeSet.
     */
    public boolean gotoFirstNode(XmlCursor contextNode, NodeTest nodeTest) {
        // Returns true with contextNode positioned on the first match. On false, it is wherever
        // the walk ended.
        int nodeType = getPrincipalNodeType();
        ModelWalker walker = getModelWalker();
        for (boolean go = walker.gotoFirstNode(contextNode); go; go = walker.gotoNextNode(contextNode)) {
            if (nodeTest.match(contextNode, nodeType))
                return true;
        }
        return false;
    }
    
    protected final XmlCursor getFirstNode(XmlCursor contextNode, NodeTest nodeTest) { throw new UnsupportedOperationException(); }
        
    /**
     * Returns a ModelWalker for this Axis.
     */
    public abstract ModelWalker getModelWalker();

    /**
     * Returns a ModelWalker for proximity positioning of this Axis.
     */
    public ModelWalker getProximityModelWalker() { return getModelWalker(); }

    /**
     * Tries to optimize this Axis' behavior for a given test. Will return this
     * or a new Axis optimized for the selected NodeTest.
     */
    public Axis optimize(NodeTest nodeTest) { return this; }
    
    /**
     * Child-type axes override this to true, which lets merge combine them.
     */
    public boolean isChildAxis() { return false; }

    /**
     * Tries to combine this Axis with a following Axis according to the
     * relations governing node selection. A new Axis may be returned which
     * optimizes the behavior if <code>this.isChildAxis &amp;&amp; axis.isChildAxis</code>
     * , or this Axis if <code>axis == this</code>. Otherwise, null is
     * returned.
     */
    public Axis merge(Axis axis) { return (axis == this)? this : null; }

    /**
     * Returns the abbreviated syntax for this Axis, or toString() if this Axis
     * does not support the abbreviated syntax.
     */
    public String toAbbreviatedString() { return toString(); }

    /**
     * Axis name plus "::", for example "ancestor::".
     */
    public String toString() { return name_ + "::"; }

    private String name_;
    private boolean isForwardAxis_;
    private boolean isDistinctAxis_;
}
