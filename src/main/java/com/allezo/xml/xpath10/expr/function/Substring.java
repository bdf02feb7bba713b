package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>substring</code> XPath function.
 *
 */
public class Substring extends StringFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("substring", new int[] { XObject.TYPE_STRING, XObject.TYPE_NUMBER, XObject.TYPE_NUMBER }, 2, 3);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public String toStringValue ( XPathContext ctxt ) {
        String s = arguments_[0].toStringValue(ctxt);
        // Keeps the characters at positions p (counted from 1, a surrogate pair counting once)
        // with round(start) <= p < round(start) + round(length). NaN bounds keep nothing.
        double start = Round.round(arguments_[1].toNumberValue(ctxt));
        double end = ( arguments_.length > 2 )
            ? start + Round.round(arguments_[2].toNumberValue(ctxt))
            : Double.POSITIVE_INFINITY;
        double from = Math.max(start, 1);
        double to = Math.min(end, s.codePointCount(0, s.length()) + 1);
        if ( !( from < to ) )
            return "";
        int b = s.offsetByCodePoints(0, (int)from - 1);
        return s.substring(b, s.offsetByCodePoints(b, (int)( to - from )));
    }


}
