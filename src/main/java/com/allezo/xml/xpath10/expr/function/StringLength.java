/*
 * Implements the XPath string-length function. It counts characters rather than UTF-16 code units,
 * either in its optional argument or, when there is none, in the context node's value.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>string-length</code> XPath function.
 *
 */
public class StringLength extends NumericFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new NodeFunctionType("string-length", XObject.TYPE_STRING);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public double toNumberValue ( XPathContext ctxt ) {
        String s = ( arguments_.length > 0 )
            ? arguments_[0].toStringValue(ctxt)
            : ctxt.getNode().getNodeValue();
        int len = s.length();
        for ( int i = 0, sz = len; i < sz; i++ )
            if ( ( s.charAt(i) & 0xFC00 ) == 0xD800 )
                len--;
        return len;
    }


}
