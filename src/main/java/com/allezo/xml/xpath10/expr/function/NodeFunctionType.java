package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.expr.Expression;

/**
 * Extends <code>FunctionType</code> reflecting the optional context node
 * argument of <code>name</code>, <code>local-name</code> and
 * <code>namespace-uri</code>.
 *
 */
public final class NodeFunctionType extends FunctionType {


    //**************************************************************************

    public NodeFunctionType ( String name, int argumentType ) {
        // Zero or one argument, of the given type.
        super(name, argumentType, 0, 1);
    }


    //**************************************************************************

    public int getContextDependencies ( Expression[] args ) {
        // Bits of the argument, if one is present.
        int contextDependencies = super.getContextDependencies(args);
        // without an argument the context node is used
        if ( args.length == 0 )
            contextDependencies |= Expression.DEP_CONTEXT_NODE;
        return contextDependencies;
    }


}
