/*
 * Implements the XPath position function, a no-argument numeric function whose value is the
 * context position read from the evaluation context.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;

/**
 * The <code>position</code> XPath function.
 *
 */
public class Position extends NumericFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("position");


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public double toNumberValue ( XPathContext ctxt ) {
        // The inherited dependency computation would give 0 for no arguments. The override below
        // therefore declares the context position, so dependency checks see that this value varies
        // per node.
        return ctxt.getPosition();
    }


    //**************************************************************************

    // 4: depends on the context position
    public int getContextDependencies ( ) { return Expression.DEP_CONTEXT_POSITION; }


}
