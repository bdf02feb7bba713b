/*
 * Following-sibling axis that acts as its own walker, both steps simply moving to the next
 * sibling.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.ModelWalker;

public class FollowingSiblingAxis extends Axis implements ModelWalker
{
    public static final Axis INSTANCE = new FollowingSiblingAxis();
   
    private FollowingSiblingAxis() { super("following-sibling", true, false); }

    /**
     * Begins after the context node, which is never added; each later sibling is tested with
     * ELEMENT as principal type and the cursor ends on the last sibling.
     */
    public void getNodes(XmlCursor node, NodeTest nodeTest, XMutableNodeSet result) {
        while (node.toNextSibling()) {
            if (nodeTest.match(node, NodeType.ELEMENT))
                result.addNode(node);
        }
    }
    
    public ModelWalker getModelWalker() { return this; }
    
    public boolean gotoFirstNode(XmlCursor node) { return node.toNextSibling(); }
    
    public boolean gotoNextNode(XmlCursor node) { return node.toNextSibling(); }
}
