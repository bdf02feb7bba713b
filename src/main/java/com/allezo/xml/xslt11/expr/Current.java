/*
 * Returns the XSLT current node held by the XsltContext as a one-node set. CurrentSetup stores
 * that node before its proxied expression runs, so current() inside a predicate still sees the
 * node the outer expression started from.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.NodeSetFunction;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XSingleNodeSet;
import com.allezo.xml.xslt11.XsltContext;

/**
 * The XSLT <tt>current</tt> function.
 */
public class Current extends NodeSetFunction {

    public static final FunctionType TYPE = new FunctionType("current");

    public FunctionType getFunctionType() {
        return TYPE;
    }

    /**
     * Only the static flag is reported because the result comes from the XsltContext's stored
     * current node, not from the context node.
     */
    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_STATIC;
    }

    /**
     * The ordering argument is not used, since a set of one node has only one order.
     */
    public XNodeSet toNodeSet(XPathContext context, int ordering) {
        return new XSingleNodeSet(XsltContext.cast(context).getCurrentNode());
    }

    public void toNodeSet(XPathContext context, XMutableNodeSet result) {
        result.addNode(XsltContext.cast(context).getCurrentNode());
    }

}
