/*
 * Exact name test built on a QName, which leaves the comparison to the cursor's hasNodeQName. When
 * a principal type is given, the node kind must match as well.
 */
package com.allezo.xml.xpath10.axis.name;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;

public final class PooledNameTest extends NodeNameTest {
    
    private final QName name_;
    
    public PooledNameTest(QName name) {
        name_ = name;
    }
    
    public boolean match(XmlCursor node, int principalType) {
        return (node.getNodeType() == principalType && node.hasNodeQName(name_));
    }
    
    public boolean match(XmlCursor node) {
        return node.hasNodeQName(name_);
    }
    
    public int matchesNames() {
        return EXACT;
    }
    
    public double calculatePriority() {
        return 0;
    }
    
    public void accept(NodeTestVisitor visitor) {
        // The visitor receives the QName itself along with its URI and local name.
        visitor.testNodeName(name_, name_.getNamespaceUri(), name_.getLocalName());
    }
    
    public QName getQName() {
        return name_;
    }
    
    public boolean equals(Object test) {
        // Compares QName references, not contents, so two tests are equal only when built from the
        // same QName instance.
        return (test instanceof PooledNameTest && ((PooledNameTest)test).name_ == name_);
    }
    
    public String toString() {
        return name_.getName();
    }
}
