/*
 * Implements the XPath normalize-space function with an optional string argument that defaults to
 * the context node's value. The string is trimmed, then each run of whitespace characters, as
 * XmlUtil defines them, collapses to a single space.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>normalize-space</code> XPath function.
 *
 */
public class NormalizeSpace extends StringFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new NodeFunctionType("normalize-space", XObject.TYPE_STRING);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public String toStringValue ( XPathContext ctxt ) {
        // The NodeFunctionType signature allows zero or one argument. With zero it adds the
        // context-node dependency that this fallback relies on.
        String s = ( arguments_.length > 0 )
            ? arguments_[0].toStringValue(ctxt)
            : ctxt.getNode().getNodeValue();
        // trim removes leading and trailing characters up to U+0020, so an all-blank input becomes
        // empty and returns immediately.
        s = s.trim();
        int len = s.length();
        if ( len == 0 )
            return s;
        StringBuffer buf = new StringBuffer(len);
        for ( int i = 0; i < len; i++ ) {
            char c = s.charAt(i);
            if ( XmlUtil.isWhitespace(c) ) {
                buf.append(' ');
                // The inner loop skips the rest of the whitespace run after one space is written,
                // so "a \t b" becomes "a b".
                while ( XmlUtil.isWhitespace(s.charAt(i+1)) )
                    i++;
            } else
                buf.append(c);
        }
        return buf.toString();
    }


}
