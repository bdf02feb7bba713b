/*
 * Implements the XPath starts-with function. It takes two string arguments, and the result says
 * whether the first begins with the second.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>starts-with</code> XPath function.
 *
 */
public class StartsWith extends BooleanFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("starts-with", XObject.TYPE_STRING, 2);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public boolean toBooleanValue ( XPathContext ctxt ) {
        String s1 = arguments_[0].toStringValue(ctxt);
        String s2 = arguments_[1].toStringValue(ctxt);
        // The comparison is case-sensitive and char by char. An empty second argument always
        // matches, and a second argument longer than the first never does.
        return s1.startsWith(s2);
    }


}
