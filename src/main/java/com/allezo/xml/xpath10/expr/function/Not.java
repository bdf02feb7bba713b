/*
 * Implements the XPath not function: its one argument is evaluated as a boolean, and the result is
 * the negation.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>not</code> XPath function.
 *
 */
public class Not extends BooleanFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("not", XObject.TYPE_BOOLEAN, 1);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public boolean toBooleanValue ( XPathContext ctxt ) {
        // Converting the argument to a boolean is left to the argument expression; this method
        // only inverts the result.
        return !arguments_[0].toBooleanValue(ctxt);
    }


}
