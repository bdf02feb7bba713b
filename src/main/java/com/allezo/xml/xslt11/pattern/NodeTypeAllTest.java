/*
 * Implements the XSLT pattern test node(), which matches any node except attributes, namespace
 * nodes and the root. The type-based match does the filtering, while the cursor-only match accepts
 * everything. All instances compare equal, and the default priority is -0.5.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;
import com.allezo.xml.xpath10.axis.NodeTypeTest;

final public class NodeTypeAllTest extends NodeTypeTest
{
    public static final NodeTypeAllTest INSTANCE = new NodeTypeAllTest();

    public boolean match(XmlCursor node, int principalType)
    {
        // The principal type is ignored; the decision rests only on the node's own type.
        return match(node.getNodeType());
    }

    public boolean match(XmlCursor node)
    {
        // Accepts every node without looking at its type, unlike the other two match methods.
        return true;
    }

    public boolean match(int type)
    {
        // should not match:
        // - attributes
        // - namespace declarations
        // - document node

        switch (type) {
            case NodeType.ATTRIBUTE:
            case NodeType.ROOT:
            case NodeType.NAMESPACE:
                return false;
        }

        return true;
    }

    public int getMatchType(int principalType)
    {
        // No single node type describes this test, so it reports UNDEFINED.
        return NodeType.UNDEFINED;
    }

    public double calculatePriority()
    {
        // -0.5 is the XSLT 1.0 default priority for a node type test such as node().
        return -0.5D;
    }

    public boolean equals(Object object)
    {
        return (object instanceof NodeTypeAllTest);
    }

    public String toString()
    {
        return "node()";
    }

    public void accept(NodeTestVisitor visitor)
    {
        // The visitor gets no node type argument, since this test covers several types.
        visitor.testNodeType(this, null);
    }
}
