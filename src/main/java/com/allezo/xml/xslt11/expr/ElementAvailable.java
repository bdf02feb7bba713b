/*
 * Answers element-available. Any name in the XSLT namespace counts as available and a null
 * namespace counts as unavailable. Any other namespace is decided by the extension handler that
 * the XsltContext returns for it.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.extension.ExtensionHandler;

/**
 * XSLT function <tt>element-available</tt>.
 */
public class ElementAvailable
    extends Available
{

    public static final FunctionType TYPE = new XsltFunctionType(
            "element-available", 2, 1);

    public FunctionType getFunctionType() {
        return TYPE;
    }

    public boolean available(
            XPathContext context, String namespaceUri, String localName)
    {
        // A null namespace reports false without consulting any handler.
        if (namespaceUri == null) { // no extension element could be defined
            return false;
        }
        if (namespaceUri.equals("http://www.w3.org/1999/XSL/Transform")) {
            return true; // standard XSLT element always available
        }
        // If the XsltContext returns no handler for the namespace, the overload below reports
        // false.
        XsltContext xsltContext = XsltContext.cast(context);
        ExtensionHandler handler = xsltContext.getExtensionHandler(
                namespaceUri);
        return available(handler, localName);
    }

    public boolean available(ExtensionHandler handler, String localName) {
        return handler != null && handler.isElementAvailable(localName);
    }

}
