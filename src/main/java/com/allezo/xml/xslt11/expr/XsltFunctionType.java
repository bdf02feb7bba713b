package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.FunctionType;

/**
 * The type of an XSLT function, copying its context-dependent parameters
 * along with the function.
 */
public class XsltFunctionType extends FunctionType
{
    /**
     * Creates the type for a function with a fixed number of arguments.
     */
    public XsltFunctionType(String name, int argumentType, int argumentCount)
    {
        super(name, argumentType, argumentCount);
    }

    /**
     *  Creates the type for a function with variable number of arguments.
     */
    public XsltFunctionType(String name,
                            int argumentType,
                            int minArgumentCount,
                            int maxArgumentCount)
    {
        // This takes one argument type shared by all arguments, with a count anywhere from
        // minArgumentCount to maxArgumentCount.
        super(name, argumentType, minArgumentCount, maxArgumentCount);
    }

    /**
     *  Creates the type for a function with variable number of arguments,
     * one specified type per specified argument, and optionally an infinity of arguments
     * of the same type as the last of the specified ones.
     */
    public XsltFunctionType(String name,
                            int[] argumentTypes,
                            int minArgumentCount,
                            int maxArgumentCount)
    {
        super(name, argumentTypes, minArgumentCount, maxArgumentCount);
    }

    /**
     * Copies a function of this type, including its context-dependent parameters.
     */
    public Function copyFunction(Function function) 
        throws InstantiationException, ClassNotFoundException, IllegalAccessException
    {
        // This cast requires every function created with this type to implement XsltFunction,
        // otherwise a ClassCastException is thrown.
        XsltFunction newFunction = (XsltFunction) super.copyFunction(function);
        // The copy takes its context-dependent parameters from the original. By the XsltFunction
        // contract, the original must already have them initialised.
        newFunction.copyContextParameters(function);
        return newFunction;
    }
}
