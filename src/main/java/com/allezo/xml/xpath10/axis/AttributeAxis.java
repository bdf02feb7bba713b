package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.AttributeWalker;
import com.allezo.xml.xpath10.walk.ModelWalker;

public class AttributeAxis extends Axis
{
    public static final Axis INSTANCE = new AttributeAxis();

    protected AttributeAxis() { super("attribute", true, true); }

    /**
     * An exact name test, where matchesNames() is EXACT, can match at most one attribute, the same
     * rule as the early break in getNodes. Other tests return the base default 0.
     */
    public int getMaxResultSize(NodeTest test) { return (test.matchesNames() == NodeTest.EXACT)? 1 : 0; }
    
    public int getPrincipalNodeType() { return NodeType.ATTRIBUTE; }

    public void getNodes(XmlCursor node, NodeTest nodeTest, XMutableNodeSet result) {
        // The cursor moves onto the attributes. It is left on the last attribute examined, not on
        // the context node.
        if (node.toNextAttribute()) {
            // an exact name match can select at most one attribute
            boolean exact = (nodeTest.matchesNames() == NodeTest.EXACT);
            do {
                    if (nodeTest.match(node, NodeType.ATTRIBUTE)) {
                    result.addNode(node);
                    if (exact)
                        break;
                    }
            } while (node.toNextAttribute());
        }
    }
    
    /**
     * Stops on the first matching attribute and returns true. On false, the cursor has passed
     * every attribute.
     */
    public boolean gotoFirstNode(XmlCursor node, NodeTest nodeTest) {
        if (node.toNextAttribute()) {
            do {
                if (nodeTest.match(node, NodeType.ATTRIBUTE))
                    return true;
            } while (node.toNextAttribute());
        }
        return false;
    }

    public ModelWalker getModelWalker() { return AttributeWalker.INSTANCE; }

    public String toAbbreviatedString() { return "@"; }
}
