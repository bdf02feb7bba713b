/*
 * Implements the XPath floor function as a numeric expression. Its FunctionType declares exactly
 * one number-typed argument, and evaluation converts that argument to a double and rounds it down.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>floor</code> XPath function.
 *
 */
public class Floor extends NumericFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("floor", XObject.TYPE_NUMBER, 1);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public double toNumberValue ( XPathContext ctxt ) {
        // Math.floor rounds toward negative infinity, so 2.9 gives 2.0 and -2.1 gives -3.0; NaN
        // and the infinities pass through unchanged.
        return Math.floor(arguments_[0].toNumberValue(ctxt));
    }


}
