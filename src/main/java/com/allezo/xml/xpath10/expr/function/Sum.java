package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>sum</code> XPath function.
 *
 */
public class Sum extends NumericFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("sum", XObject.TYPE_NODESET, 1);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public double toNumberValue ( XPathContext ctxt ) {
        // The sum of the number values of the nodes' string values; an empty node-set gives 0.
        return arguments_[0].toNodeSet(ctxt, XNodeSet.ORDER_SUMMARIZED).getNodeSum();
    }


}
