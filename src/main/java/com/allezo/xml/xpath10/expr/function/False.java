/*
 * Implements the XPath false function. Its FunctionType takes no arguments, and its boolean value
 * is the constant false whatever the context.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;

/**
 * The <code>false</code> XPath function.
 *
 */
public class False extends BooleanFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("false");


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public boolean toBooleanValue ( XPathContext ctxt ) {
        // Nothing is read here, and the inherited dependency computation over the empty argument
        // array returns 0.
        return false;
    }


}
