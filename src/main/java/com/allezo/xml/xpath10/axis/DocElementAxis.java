package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.walk.ModelWalker;

public class DocElementAxis extends Axis implements ModelWalker
{
    public static final Axis INSTANCE = new DocElementAxis();

    private DocElementAxis() { super("/child", false, true); };

    public int getMaxResultSize(NodeTest test) { return 1; }

    public int getMinResultSize(NodeTest test) { return 0; }

    public void getNodes(XmlCursor node, NodeTest nodeTest, XMutableNodeSet result) {
        if (gotoFirstNode(node, nodeTest))
            result.addNode(node);
    }

    /**
     * Fails without testing when the cursor cannot reach a document element; getNodes adds the
     * node only on success.
     */
    public boolean gotoFirstNode(XmlCursor node, NodeTest nodeTest) { 
        return node.toDocumentElement() && nodeTest.match(node, NodeType.ELEMENT);
    }

    public ModelWalker getModelWalker() { return this; }
    
    public boolean gotoFirstNode(XmlCursor node) { return node.toDocumentElement(); }
    
    public boolean gotoNextNode(XmlCursor node) { return false; }

    public String toAbbreviatedString() { return "/"; }
}
