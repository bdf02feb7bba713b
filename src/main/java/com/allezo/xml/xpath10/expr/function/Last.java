/*
 * Implements the XPath last function, a no-argument numeric function whose value is the context
 * size taken from the evaluation context.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;

/**
 * The <code>last</code> XPath function.
 *
 */
public class Last extends NumericFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("last");


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public double toNumberValue ( XPathContext ctxt ) {
        // The inherited dependency computation would report 0 for the empty argument list. The
        // override below therefore declares the context size, so dependency checks see that this
        // value varies with it.
        return ctxt.getSize();
    }


    //**************************************************************************

    // 2: depends on the context size
    public int getContextDependencies ( ) { return Expression.DEP_CONTEXT_SIZE; }


}
