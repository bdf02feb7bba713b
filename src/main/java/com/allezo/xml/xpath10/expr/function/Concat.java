/*
 * Implements the XPath concat function as a string expression taking two or more arguments, with
 * Integer.MAX_VALUE as the upper bound. Each argument is converted to a string in argument order,
 * and the pieces are joined left to right.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>concat</code> XPath function.
 *
 */
public class Concat extends StringFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("concat", XObject.TYPE_STRING, 2, Integer.MAX_VALUE);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public String toStringValue ( XPathContext ctxt ) {
        // Two and three arguments get their own branches that size the buffer exactly from the
        // evaluated parts. setArguments has already rejected fewer than two, so the default branch
        // only sees four or more.
        switch ( arguments_.length ) {
        case 2:
            {
                String s1 = arguments_[0].toStringValue(ctxt);
                String s2 = arguments_[1].toStringValue(ctxt);
                // The capacity is the summed length, so "ab" and "cde" give 5 and the buffer never
                // has to grow.
                StringBuffer s = new StringBuffer(s1.length() + s2.length());
                s.append(s1);
                s.append(s2);
                return s.toString();
            }
        case 3:
            {
                String s1 = arguments_[0].toStringValue(ctxt);
                String s2 = arguments_[1].toStringValue(ctxt);
                String s3 = arguments_[2].toStringValue(ctxt);
                StringBuffer s = new StringBuffer(s1.length() + s2.length() + s3.length());
                s.append(s1);
                s.append(s2);
                s.append(s3);
                return s.toString();
            }
        default:
            {
                // With four or more arguments each string is evaluated inside the loop, so the
                // buffer starts at the default capacity and grows as strings are appended.
                StringBuffer s = new StringBuffer();
                for ( int i = 0; i < arguments_.length; i++ ) {
                    s.append(arguments_[i].toStringValue(ctxt));
                }
                return s.toString();
            }
        }
    }


}
