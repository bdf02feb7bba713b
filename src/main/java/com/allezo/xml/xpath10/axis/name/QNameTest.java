/*
 * Exact prefixed-name test that compares the local name and namespace URI as strings; the prefix
 * is used only by toString. A node with no namespace never matches, because equals on the stored
 * URI returns false for null.
 */
package com.allezo.xml.xpath10.axis.name;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;

public class QNameTest extends NodeNameTest {
    
    private String localName_;
    /**
     * Not used in matching or equality, so p:item and q:item bound to the same URI are equal
     * tests.
     */
    private String prefix_;
    private String namespaceUri_;

    public QNameTest(String namespaceUri, String prefix, String localName) {
        namespaceUri_ = namespaceUri;
        prefix_ = prefix;
        localName_ = localName;
    }

    public boolean match(XmlCursor node, int principalType) {
        return (
                node.getNodeType() == principalType &&
                localName_.equals(node.getNodeLocalName()) &&
                namespaceUri_.equals(node.getNodeNamespaceUri())
                );
    }

    public boolean match(XmlCursor node) {
        return (
                localName_.equals(node.getNodeLocalName()) &&
                namespaceUri_.equals(node.getNodeNamespaceUri())
                );
    }


    public int matchesNames() {
        return EXACT;
    }

    public double calculatePriority() {
        return 0;
    }

    public void accept(NodeTestVisitor visitor) {
        // Unlike PooledNameTest, this passes the visitor no QName, only the URI and local name.
        visitor.testNodeName(null, namespaceUri_, localName_);
    }

    public boolean equals(Object object) {
        if (object instanceof QNameTest) {
            QNameTest test = (QNameTest)object;
            return (test.localName_.equals(localName_) && test.namespaceUri_.equals(namespaceUri_));
        }
        return false;
    }

    public String toString() {
        return prefix_ + ':' + localName_;
    }
    
}
