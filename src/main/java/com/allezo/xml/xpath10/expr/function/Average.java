/*
 * Computes the mean of a node-set. The single argument is evaluated to a node-set, and the node
 * sum is divided by the node count. For example, three nodes summing to 12 give 4.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

public class Average extends NumericFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("average", XObject.TYPE_NODESET, 1);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public double toNumberValue ( XPathContext ctxt ) {
        // The node-set is requested with the ORDER_SUMMARIZED ordering constant because only its
        // sum and its size are read below.
        XNodeSet nodeSet = arguments_[0].toNodeSet(ctxt, XNodeSet.ORDER_SUMMARIZED);
        return nodeSet.getNodeSum()/nodeSet.size();
    }


}
