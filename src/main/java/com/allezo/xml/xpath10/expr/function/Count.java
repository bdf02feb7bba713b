/*
 * Implements the XPath count function as a numeric expression over exactly one node-set argument.
 * The result is the node-set's size, returned as a double.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>count</code> XPath function.
 *
 */
public class Count extends NumericFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("count", XObject.TYPE_NODESET, 1);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public double toNumberValue ( XPathContext ctxt ) {
        // ORDER_COUNTED is passed as the ordering request because only the size is read; an empty
        // node-set yields 0.
        return arguments_[0].toNodeSet(ctxt, XNodeSet.ORDER_COUNTED).size();
    }


}
