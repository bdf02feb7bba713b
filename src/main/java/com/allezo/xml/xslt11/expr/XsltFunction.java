package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.expr.function.Function;

/**
 * This is a function whose behaviour depends on the static context where it appears.
 * XsltFunctionType relies on copyContextParameters when it copies such a function.
 */
public interface XsltFunction extends Function
{
    /**
     * Inits the context-dependent parameters of this function, if any,
     * from the supplied static context.
     */
    public void initContextParameters(StaticExprContext context);

    /**
     * Patch the context-dependent parameters of this function, if any,
     * assuming that the supplied function is
     * of this instance's class, and already has its context-dependent
     * parameters initialised.
     */
    public void copyContextParameters(Function function);
}
