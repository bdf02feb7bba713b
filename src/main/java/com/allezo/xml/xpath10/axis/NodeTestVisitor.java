package com.allezo.xml.xpath10.axis;

import com.allezo.xml.name.QName;

/**
 * Each test's accept calls exactly one of these methods. A union passes its two members unvisited,
 * so the visitor must call accept on them itself to descend.
 */
public interface NodeTestVisitor {
    
    /**
     * Called for node type tests.
     * @param test the test
     * @param data optional data for a PI test
     */
    void testNodeType(NodeTypeTest test, String data);
    
    /**
     * Called for node set tests.
     * @param test1 test 1
     * @param test2 test 2
     */
    void testNodeUnion(NodeTest test1, NodeTest test2);
    
    /**
     * Called for all name-based tests.
     * If URI is null, then the name test always succeeds against non-namespaced
     * elements.
     * If LOCAL is null, then the test matches any name.
     * If both are null, the test matches any name, and any namespace -
     * this is the case for *.
     * Any other time, the test matches an exact URI and local name.
     * @param name a pooled QName for the name, if an exact match is needed
     * @param uri namespace, or null
     * @param local local name, or null
     */
    void testNodeName(QName name, String uri, String local);
    
}
