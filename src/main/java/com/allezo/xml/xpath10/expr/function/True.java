/*
 * Implements the XPath true() function. Its FunctionType is built from the name alone, and
 * toBooleanValue returns true whatever the context holds.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;

/**
 * The <code>true</code> XPath function.
 *
 */
public class True extends BooleanFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("true");


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public boolean toBooleanValue ( XPathContext ctxt ) {
        // The context is not read, so every call gives the same result.
        return true;
    }


}
