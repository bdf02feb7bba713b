package com.allezo.xml.xslt11.expr;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.xpath10.expr.function.FunctionLibrary;

/**
 * An interface for the static context of an expression that
 * can be obtained at compilation time.
 */
public interface StaticExprContext {

    /**
     * Used by function-available to check names that carry no prefix.
     */
    public FunctionLibrary getFunctionLibrary();

    /**
     * Returns the namespace context that applies to the expression
     * being compiled.
     */
    public NamespaceDecl getNamespaceContext();

    /**
     * Returns the base URI that applies to the expression being compiled.
     */
    public String getBaseUri();

}
