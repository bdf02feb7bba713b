/*
 * Element-only form of the child axis, produced by ChildAxis.optimize: the cursor steps only
 * between element children, so other node kinds never reach the test. It reports the name "child"
 * like ChildAxis, so printing is unchanged.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.ChildElementWalker;
import com.allezo.xml.xpath10.walk.ModelWalker;

public class ChildElementAxis extends Axis
{
    public static final Axis INSTANCE = new ChildElementAxis();

    private ChildElementAxis() { super("child", true, true); };

    public void getNodes(XmlCursor node, NodeTest nodeTest, XMutableNodeSet result) {
        if (node.toFirstChild(NodeType.ELEMENT)) {
            do {
                if (nodeTest.match(node))
                    result.addNode(node);
            } while (node.toNextSibling(NodeType.ELEMENT));
        }
    }

    public boolean gotoFirstNode(XmlCursor node, NodeTest nodeTest) {
        if (node.toFirstChild(NodeType.ELEMENT)) {
            do {
                if (nodeTest.match(node, NodeType.ELEMENT))
                    return true;
            } while (node.toNextSibling(NodeType.ELEMENT));
        }
        return false;
    }

    public ModelWalker getModelWalker() { return ChildElementWalker.INSTANCE; }

    public boolean isChildAxis() { return true; }

    /**
     * Merging with itself keeps the element-only form; with any other child axis the result widens
     * to ChildAxis.INSTANCE, which also visits non-element children.
     */
    public Axis merge(Axis axis) {
        if (axis == this)
            return this;

        return axis.isChildAxis()? ChildAxis.INSTANCE : null;
    }

    public String toAbbreviatedString() { return ""; }
}
