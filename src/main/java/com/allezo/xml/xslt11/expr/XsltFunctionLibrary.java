/*
 * Registers the nine XSLT functions on top of the XPath function library, each under its type's
 * name and mapped to a fully qualified class name in this package.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.XPathFunctionLibrary;

/**
 * The standard library of XSLT functions.
 */
public class XsltFunctionLibrary extends XPathFunctionLibrary
{
    /**
     * Shared ready-built library; the constructor stays public, so separate instances can also be
     * created.
     */
    public static final XsltFunctionLibrary INSTANCE = new XsltFunctionLibrary();

    /**
     * Creates the function library
     */
    public XsltFunctionLibrary()
    {
        super(9);
        addXsltFunction(Current.TYPE, "Current");
        addXsltFunction(DocumentFunction.TYPE, "DocumentFunction");
        addXsltFunction(ElementAvailable.TYPE, "ElementAvailable");
        addXsltFunction(FormatNumber.TYPE, "FormatNumber");
        addXsltFunction(FunctionAvailable.TYPE, "FunctionAvailable");
        addXsltFunction(GenerateId.TYPE, "GenerateId");
        addXsltFunction(KeyFunction.TYPE, "KeyFunction");
        addXsltFunction(SystemProperty.TYPE, "SystemProperty");
        addXsltFunction(UnparsedEntityUri.TYPE, "UnparsedEntityUri");
    }

    private void addXsltFunction(FunctionType type, String className)
    {
        String packageName = "com.allezo.xml.xslt11.expr";
        // The class name is built from the package and the short name, so Current.TYPE is
        // registered under its name with the class name com.allezo.xml.xslt11.expr.Current.
        addFunction(type.name, packageName + '.' + className);
    }
}
