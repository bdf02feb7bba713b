/*
 * Answers system-property by resolving the argument's prefix through namespace declarations
 * captured at compile time and looking the name up in the static toXObject. Only version, vendor
 * and vendor-url in the XSLT namespace have values, and every other name gives the empty string.
 * The version constant is also what isSupportedVersion accepts besides 1.0.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.StringFunction;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.XsltContext;

/**
 * The XSLT <tt>system-property()</tt> function.
 */
public class SystemProperty
    extends StringFunction
    implements XsltFunction
{

    public static final FunctionType TYPE = new XsltFunctionType(
        "system-property", XObject.TYPE_STRING, 1);

    /**
     * The number reported for the version property, and one of the two values isSupportedVersion
     * accepts.
     */
    public static final double VERSION = 1.1;
    public static final String VENDOR = "RAX XSLT 1.0";
    public static final String VENDOR_URL = "http://www.vendor.example/";

    private NamespaceDecl namespaceContext_;

    public FunctionType getFunctionType() {
        return TYPE;
    }

    /**
     * The test is exact equality on doubles, so 1.0 and 1.1 pass while 1.05 or 2.0 do not.
     */
    public static boolean isSupportedVersion(double version) {
        return (version == 1.0 || version == VERSION);
    }

    public void initContextParameters(StaticExprContext context) {
        namespaceContext_ = context.getNamespaceContext();
    }

    public void copyContextParameters(Function function) {
        namespaceContext_ = ((SystemProperty)function).namespaceContext_;
    }

    public NamespaceDecl getNamespaceContext() {
        return namespaceContext_;
    }

    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_STATIC | super.getContextDependencies();
    }

    public String toStringValue(XPathContext context) {
        String name = arguments_[0].toStringValue(context);
        String prefix = XmlUtil.getPrefix(name);
        String namespaceUri = null;
        // An unprefixed name keeps a null namespace URI, so toXObject returns the empty string for
        // it.
        if (prefix != null) {
            namespaceUri = XsltContext.getNamespaceUri(
                namespaceContext_, prefix);
            name = XmlUtil.getLocalPart(name);
        }
        // For "xsl:version" with xsl bound to the XSLT namespace, toXObject gives the number 1.1,
        // which is then converted to its string value.
        return toXObject(namespaceUri, name).toStringValue();
    }

    /**
     * Returns XObject that contains the value associated with the given
     * namespace uri and name or an empty string if no value is associated.
     */
    public static XObject toXObject(String namespaceUri, String name) {
        // The constant is compared first, so a null namespace URI falls through to the empty
        // string instead of throwing a NullPointerException.
        if ("http://www.w3.org/1999/XSL/Transform".equals(namespaceUri)) {
            if (name.equals("version")) {
                return new XNumber(VERSION);
            } else if (name.equals("vendor")) {
                return new XString(VENDOR);
            } else if (name.equals("vendor-url")) {
                return new XString(VENDOR_URL);
            }
        }
        return new XString("");
    }

}
