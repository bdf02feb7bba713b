/*
 * Implements the XPath contains function as a boolean expression. Both of its two string arguments
 * are evaluated, and the result tells whether the second occurs anywhere inside the first.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>contains</code> XPath function.
 *
 */
public class Contains extends BooleanFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("contains", XObject.TYPE_STRING, 2);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public boolean toBooleanValue ( XPathContext ctxt ) {
        String s1 = arguments_[0].toStringValue(ctxt);
        String s2 = arguments_[1].toStringValue(ctxt);
        // The match is case-sensitive, and indexOf of an empty string returns 0, so an empty
        // second argument always gives true.
        return s1.indexOf(s2) != -1;
    }


}
