/*
 * Implements the here() XPath function as a node-set function whose result is the node set given
 * to its constructor, whatever the evaluation context.
 */
package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.NodeSetFunction;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;

/**
 *  Function for "here()" DSig XPath filter extension.
 */
public class XPathHere extends NodeSetFunction {
    public static final FunctionType TYPE = new FunctionType("here");

    //-------------------------------------------------------------------------
    //  Constructor
    //-------------------------------------------------------------------------

    public XPathHere(XNodeSet nodeSet) {
        nodeSet_ = nodeSet;
    }

    //-------------------------------------------------------------------------
    //  Callbacks
    //-------------------------------------------------------------------------

    public FunctionType getFunctionType() {
        return TYPE;
    }

    public void toNodeSet(XPathContext context, XMutableNodeSet target) {
        // Both forms ignore the context; this one copies the fixed nodes into the caller's target
        // set.
        target.addNodes(nodeSet_);
    }

    public XNodeSet toNodeSet(XPathContext context, int nodeSetOrdering) {
        // Returns the held node set instance itself and ignores the requested ordering.
        return nodeSet_;
    }

    //-------------------------------------------------------------------------
    //  Fields
    //-------------------------------------------------------------------------

    private XNodeSet nodeSet_;
}
