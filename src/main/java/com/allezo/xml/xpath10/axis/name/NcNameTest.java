/*
 * Matches an unprefixed name: the local name must equal the stored one and the node must have no
 * namespace URI. For example, "item" matches an unqualified item element but not one bound to any
 * namespace.
 */
package com.allezo.xml.xpath10.axis.name;

import java.util.Objects;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;

public final class NcNameTest extends NodeNameTest {
    
    private String localName_;
    
    public NcNameTest(String localName) {
        localName_ = localName;
    }
    
    public boolean match(XmlCursor node, int principalType) {
        return (
                node.getNodeType() == principalType &&
                node.getNodeNamespaceUri() == null &&
                localName_.equals(node.getNodeLocalName())
                );
    }
    
    public boolean match(XmlCursor node) {
        return (node.getNodeNamespaceUri() == null && localName_.equals(node.getNodeLocalName()));
    }
    
    public int matchesNames() {
        return EXACT;
    }
    
    public double calculatePriority() {
        return 0;
    }
    
    public void accept(NodeTestVisitor visitor) {
        // A null URI with a local name tells the visitor that the test matches only non-namespaced
        // nodes.
        visitor.testNodeName(null, null, localName_);
    }
    
    public boolean equals(Object object) {
        // Objects.equals keeps the comparison valid when either local name is null.
        return (object instanceof NcNameTest && Objects.equals(((NcNameTest)object).localName_, localName_));
    }
    
    public String toString() {
        return localName_;
    }
    
}
