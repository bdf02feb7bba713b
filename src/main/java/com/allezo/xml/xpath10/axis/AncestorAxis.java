/*
 * Selects the ancestors of the context node, or the node and its ancestors when includeSelf is
 * set. getNodes climbs with the cursor, saving each position, then pops them to add matches in
 * document order; the axis also serves as its own proximity walker, stepping parent by parent from
 * the nearest.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.AncestorWalker;
import com.allezo.xml.xpath10.walk.ModelWalker;

public class AncestorAxis extends Axis implements ModelWalker
{
    public static final Axis INSTANCE = new AncestorAxis();
   
    private AncestorAxis() {
        this("ancestor", false);
    }

    protected AncestorAxis(String name, boolean includeSelf) {
        super(name, false, false);
        includeSelf_ = includeSelf;
    }
    
    public void getNodes(XmlCursor node, NodeTest nodeTest, XMutableNodeSet result) {
        int size = 0;
        // For context c under b under a, ancestor saves b then a, size 2; popping yields a first,
        // then b, leaving the cursor on b.
        if (toStartNode(node)) {
            do {
                ++size;
                node.pushPosition();
            } while(node.toParent());
        }

        // pop back down so the ancestors are added in document order
        for (int i = size - 1; i >= 0; i--) {
            node.popPosition();
            if (nodeTest.match(node, NodeType.ELEMENT))
                result.addNode(node);
        }
    }

    public ModelWalker getModelWalker() {
        return new AncestorWalker(includeSelf_);
    }
    
    public ModelWalker getProximityModelWalker() {
        return this;
    }

    public boolean gotoFirstNode(XmlCursor contextNode) { return toStartNode(contextNode); }
    
    public boolean gotoNextNode(XmlCursor lastNode) { return lastNode.toParent(); }

    protected boolean toStartNode(XmlCursor node) { return includeSelf_? true : node.toParent(); }
    
    protected final XmlCursor getStartNode(XmlCursor contextNode) { return null; }

    private boolean includeSelf_;
}
