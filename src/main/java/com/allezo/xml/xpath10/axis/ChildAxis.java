/*
 * Child axis over every kind of child node, offering each to the test with ELEMENT as principal
 * type. It moves the given cursor itself, optimize narrows to the element-only variant when the
 * test only wants elements, and merge folds any child-style axis into this one.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.ChildWalker;
import com.allezo.xml.xpath10.walk.ModelWalker;

public class ChildAxis extends Axis
{
    public static final Axis INSTANCE = new ChildAxis();

    private ChildAxis() { super("child", true, true); }
    
    /**
     * Walks the first child then each following sibling, so matches arrive in document order and
     * the cursor ends on the last child.
     */
    public void getNodes(XmlCursor node, NodeTest nodeTest, XMutableNodeSet result) {
        if (node.toFirstChild()) {
            do {
                if (nodeTest.match(node, NodeType.ELEMENT))
                    result.addNode(node);
            } while (node.toNextSibling());
        }
    }
    
    public boolean gotoFirstNode(XmlCursor node, NodeTest nodeTest) {
        if (node.toFirstChild()) {
            do {
                if (nodeTest.match(node, NodeType.ELEMENT))
                    return true;
            } while (node.toNextSibling());
        }
        return false;
    }
    
    public ModelWalker getModelWalker() { return ChildWalker.INSTANCE; }

    public Axis optimize(NodeTest nodeTest) {
        // When the test's match type for elements is ELEMENT, it switches to the element-only
        // child axis. Otherwise this axis is kept.
        return (nodeTest.getMatchType(NodeType.ELEMENT) == NodeType.ELEMENT)? ChildElementAxis.INSTANCE : this;
    }
    
    public boolean isChildAxis() { return true; }

    public Axis merge(Axis axis) { return axis.isChildAxis()? this : null; }

    /**
     * Empty because child is the default axis in abbreviated XPath syntax.
     */
    public String toAbbreviatedString() { return ""; }
}
