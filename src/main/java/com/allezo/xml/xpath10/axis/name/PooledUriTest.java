/*
 * Namespace wildcard test of the form {uri}*. A node matches, whatever its local name, when the
 * cursor's hasNodeNamespaceUri accepts the stored QName. Its priority of -0.25 lies between * and
 * the exact names.
 */
package com.allezo.xml.xpath10.axis.name;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;

public final class PooledUriTest extends NodeNameTest {
    
    private final QName name_;

    public PooledUriTest(QName name) {
        name_ = name;
    }

    public boolean match(XmlCursor node, int principalType) {
        return (
                node.getNodeType() == principalType &&
                node.hasNodeNamespaceUri(name_)
                );
    }

    public boolean match(XmlCursor node) {
        return node.hasNodeNamespaceUri(name_);
    }

    public double calculatePriority() {
        return -0.25;
    }

    public void accept(NodeTestVisitor visitor) {
        // A null local name marks this as a namespace-only test for the visitor.
        visitor.testNodeName(name_, name_.getNamespaceUri(), null);
    }

    public boolean equals(Object test) {
        // Equality is by QName reference.
        return (test instanceof PooledUriTest && ((PooledUriTest)test).name_ == name_);
    }

    public String toString() {
        return '{' + name_.getNamespaceUri() + "}*";
    }
    
}
