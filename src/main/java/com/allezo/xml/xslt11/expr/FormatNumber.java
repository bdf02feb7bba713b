/*
 * Formats the first argument as a number, using the picture string from the second and a
 * DecimalFormat that the XsltContext builds from the picture and an optional named decimal format.
 * The third argument, when present, names that format and may carry a prefix, which is resolved
 * through the namespace declarations captured at compile time.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.StringFunction;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

import java.text.DecimalFormat;

/**
 * The <tt>format-number()</tt> function of XSLT. This function converts a
 * number to a formatted string using decimal-format options supplied as
 * arguments or contained in a stylesheet.
 */
public class FormatNumber
    extends StringFunction
    implements XsltFunction
{

    public static final FunctionType TYPE = new XsltFunctionType("format-number",
        new int[] { XObject.TYPE_NUMBER, XObject.TYPE_STRING, XObject.TYPE_STRING }, 2, 3);

    /**
     * Namespace declarations from the compile-time static context, needed to resolve a prefixed
     * decimal-format name.
     */
    private NamespaceDecl namespaceDecl_;

    public FunctionType getFunctionType() {
        return TYPE;
    }

    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_STATIC | super.getContextDependencies();
    }

    public void initContextParameters(StaticExprContext context) {
        namespaceDecl_ = context.getNamespaceContext();
    }

    public void copyContextParameters(Function function) {
        namespaceDecl_ =((FormatNumber)function).namespaceDecl_;
    }

    public NamespaceDecl getNamespaceContext() {
        return namespaceDecl_;
    }

    public String toStringValue(XPathContext context) {
        double value = arguments_[0].toNumberValue(context);
        String picture = arguments_[1].toStringValue(context);
        XsltContext xsltContext = XsltContext.cast(context);
        // With only two arguments both the name and the namespace stay null, which leaves the
        // choice of format to getDecimalFormat.
        String name = null;
        String namespaceUri = null;
        if (arguments_.length == 3) {
            name = arguments_[2].toStringValue(context);
            int ci = name.indexOf(':');
            // "ex:money" becomes the namespace URI bound to "ex" plus the name "money". An
            // unprefixed name keeps a null namespace URI.
            if (ci != -1) {
                namespaceUri = XsltContext.getNamespaceUri(
                    namespaceDecl_, name.substring(0, ci));
                name = name.substring(ci + 1);
            }
        }

        DecimalFormat decimalFormat = xsltContext.getDecimalFormat(
            picture, namespaceUri, name);

        // Java's DecimalFormat does the formatting, so its rules for rounding, NaN and infinity
        // apply.
        return decimalFormat.format(value);
    }

}
