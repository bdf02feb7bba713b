/*
 * Namespace wildcard test on a URI string. Any local name is accepted if the node's namespace URI
 * equals the stored one, so nodes without a namespace never match. Its priority of -0.25 is the
 * same as PooledUriTest's.
 */
package com.allezo.xml.xpath10.axis.name;

import java.util.Objects;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;

public final class UriTest extends NodeNameTest {
    
    private String namespaceUri_;
    
    public UriTest(String namespaceUri) {
        namespaceUri_ = namespaceUri;
    }
    
    public boolean match(XmlCursor node, int principalType) {
        return (node.getNodeType() == principalType && namespaceUri_.equals(node.getNodeNamespaceUri()));
    }
    
    public boolean match(XmlCursor node) {
        return namespaceUri_.equals(node.getNodeNamespaceUri());
    }
    
    public double calculatePriority() {
        return -0.25;
    }
    
    public void accept(NodeTestVisitor visitor) {
        visitor.testNodeName(null, namespaceUri_, null);
    }
    
    public boolean equals(Object object) {
        // Compares the stored URIs in a null-safe way.
        return (object instanceof UriTest && Objects.equals(((UriTest)object).namespaceUri_, namespaceUri_));
    }
    
    public String toString() {
        // Renders as uri:*, whereas PooledUriTest renders as {uri}*.
        return namespaceUri_ + ":*";
    }
    
}
