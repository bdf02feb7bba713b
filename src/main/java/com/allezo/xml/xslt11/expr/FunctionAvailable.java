/*
 * Answers function-available. A name that resolves to no namespace URI is looked up in the
 * function library captured from the static context. A name in a namespace is checked against the
 * extension handler for that namespace. Initialisation and copying extend the base class, so both
 * the namespace declarations and the library are carried over.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.FunctionLibrary;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.extension.ExtensionHandler;

/**
 * XSLT function <tt>function-available</tt>.
 */
public class FunctionAvailable
    extends Available
{

    public static final FunctionType TYPE = new XsltFunctionType(
            "function-available", XObject.TYPE_STRING, 1);

    private FunctionLibrary functionLibrary_;

    public FunctionType getFunctionType() {
        return TYPE;
    }

    /**
     * Calls super first so that the namespace declarations used for name resolution are set as
     * well as the library.
     */
    public void initContextParameters(StaticExprContext context) {
        super.initContextParameters(context);
        functionLibrary_ = context.getFunctionLibrary();
    }

    public void copyContextParameters(Function old) {
        super.copyContextParameters(old);
        functionLibrary_ = ((FunctionAvailable)old).functionLibrary_;
    }

    public FunctionLibrary getFunctionLibrary() {
        return functionLibrary_;
    }

    public boolean available(
            XPathContext context, String namespaceUri, String localName)
    {
        if (namespaceUri == null) { // look up the context's function library
            return functionLibrary_.containsFunction(localName);
        }
        // If the XsltContext returns no handler for the namespace, the overload below reports
        // false.
        XsltContext xsltContext = XsltContext.cast(context);
        ExtensionHandler handler = xsltContext.getExtensionHandler(
                namespaceUri);
        return available(handler, localName);
    }

    public boolean available(ExtensionHandler handler, String localName) {
        return handler != null && handler.isFunctionAvailable(localName);
    }

}
