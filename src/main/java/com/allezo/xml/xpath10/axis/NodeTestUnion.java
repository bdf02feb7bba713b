/*
 * Matches a node when either of two wrapped node tests matches, and runs the second test only if
 * the first fails. Name-match and match-type queries combine the answers of both tests, equality
 * ignores operand order, and visitors receive the two operands rather than the union itself.
 */
package com.allezo.xml.xpath10.axis;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;

/**
 * Acts as a union of two node tests; either one must match.
 */
public class NodeTestUnion extends NodeTest {
    
    private NodeTest test1_, test2_;
    
    public NodeTestUnion(NodeTest test1, NodeTest test2) {
        test1_ = test1;
        test2_ = test2;
    }
    
    public boolean match(XmlCursor node, int principalType) {
        return test1_.match(node, principalType) || test2_.match(node, principalType);
    }
    
    public boolean match(XmlCursor node) {
        return test1_.match(node) || test2_.match(node);
    }
    
    public double calculatePriority() {
        // Throws instead of returning a priority, so a union cannot be asked for one.
        throw new InternalError();
    }
    
    public int matchesNames() {
        // The result is capped at WILDCARD. Two EXACT tests give min(1, 2, 2) = 1, and any operand
        // reporting NO gives 0.
        return Math.min(NodeTest.WILDCARD,
                Math.min(test1_.matchesNames(), test2_.matchesNames()));
    }
    
    public void accept(NodeTestVisitor visitor) {
        visitor.testNodeUnion(test1_, test2_);
    }
    
    public int getMatchType(int principalType) {
        int type1 = test1_.getMatchType(principalType);
        int type2 = test2_.getMatchType(principalType);
        
        // Differing match types of the two tests yield UNDEFINED
        return (type1 == type2
                ? type1
                : NodeType.UNDEFINED);
        
    }
    
    public boolean equals(Object object) {
        if (object instanceof NodeTestUnion) {
            NodeTestUnion test = (NodeTestUnion)object;
            // Equality ignores order, so (a | b) equals (b | a).
            return (test1_.equals(test.test1_) && test2_.equals(test.test2_)) ||
            (test1_.equals(test.test2_) && test2_.equals(test.test1_));
        }
        return false;
    }
    
    public String toString() {
        return "(" + test1_ + " | " + test2_ + ')';
    }
    
}
