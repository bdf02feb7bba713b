/*
 * Wildcard name test for *. With a principal type it accepts any node of that kind; without one it
 * accepts every node. Its priority of -0.5 is below the 0 of the exact name tests.
 */
package com.allezo.xml.xpath10.axis.name;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;

public final class AllNameTest extends NodeNameTest {
    
    public boolean match(XmlCursor node, int principalType) {
        return (node.getNodeType() == principalType);
    }
    
    public boolean match(XmlCursor node) {
        return true;
    }
    
    public double calculatePriority() {
        return -0.5;
    }
    
    public void accept(NodeTestVisitor visitor) {
        visitor.testNodeName(null, null, null);
    }
    
    public boolean equals(Object object) {
        return (object instanceof AllNameTest);
    }
    
    public String toString() {
        return "*";
    }
    
}
