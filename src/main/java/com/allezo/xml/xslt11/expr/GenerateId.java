/*
 * Returns the node identifier given by getNodeGlobalId. It uses the first node of the argument set
 * or, with no argument, the context node.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.StringFunction;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

/**
 * XSLT extension XPath function <tt>generate-id</tt>.
 */
public class GenerateId
    extends StringFunction
{

    public static final FunctionType TYPE =
            new FunctionType("generate-id", XObject.TYPE_NODESET, 0, 1);

    public FunctionType getFunctionType() {
        return TYPE;
    }

    /**
     * The context-node flag is needed for the zero-argument form, which reads the context node.
     */
    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_NODE | super.getContextDependencies();
    }

    public String toStringValue(XPathContext context) {
        if (arguments_.length > 0) {
            // An empty node set yields the empty string. Otherwise only the first node in
            // convertible order is used.
            XNodeSet nodes = arguments_[0].toNodeSet(context, XNodeSet.ORDER_CONVERTIBLE);
            return (nodes.isEmpty() ? "" : nodes.getNode(0).getNodeGlobalId());
        }
        return context.getNode().getNodeGlobalId();
    }

}
