package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>substring-before</code> XPath function.
 *
 */
public class SubstringBefore extends StringFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("substring-before", XObject.TYPE_STRING, 2);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public String toStringValue ( XPathContext ctxt ) {
        String s1 = arguments_[0].toStringValue(ctxt);
        String s2 = arguments_[1].toStringValue(ctxt);
        // The part before the first occurrence; no occurrence gives the empty string.
        int i = s1.indexOf(s2);
        return ( i == -1 ) ? "" : s1.substring(0, i);
    }


}
