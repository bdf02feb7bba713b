/*
 * Implements the XPath round function. It rounds its single number argument to the nearest
 * integer, with halves going up, and the logic sits in the static round helper so other code can
 * call it directly.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>round</code> XPath function.
 *
 */
public class Round extends NumericFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("round", XObject.TYPE_NUMBER, 1);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public double toNumberValue ( XPathContext ctxt ) {
        return round(arguments_[0].toNumberValue(ctxt));
    }

    public static double round ( double x ) {
        // Values that survive an int cast unchanged, such as 3.0, are returned as they are; NaN
        // fails this test and goes on below.
        if ( x == (int)x )
            return x;
        // Adding 0.5 and then flooring sends halves upward, so 2.5 gives 3 and -2.5 gives -2.
        double rx = Math.floor(x+0.5);
        // A zero result from a negative input, such as -0.3, is negated to -0.0 so the sign is
        // kept.
        return ( rx != 0 || x >= 0 ) ? rx : -rx;
    }


}
