/*
 * Declares unparsed-entity-uri as a string-valued XPath function with a string argument, whose
 * dependencies add the context node to those of the string-function base.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.StringFunction;
import com.allezo.xml.xpath10.object.XObject;

/**
 * Function <tt>unparsed-entity-uri</tt>.
 */
public class UnparsedEntityUri
    extends StringFunction
{

    /**
     * Built with the plain FunctionType, like generate-id, rather than the XsltFunctionType used
     * by key, format-number and the other XSLT-specific functions.
     */
    public static final FunctionType TYPE =
        new FunctionType("unparsed-entity-uri", XObject.TYPE_STRING, 1);

    public FunctionType getFunctionType() {
        return TYPE;
    }

    /**
     * Reports DEP_CONTEXT_NODE in addition to the superclass dependencies, as generate-id does.
     */
    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_NODE | super.getContextDependencies();
    }

    public String toStringValue(XPathContext context) {
        throw new UnsupportedOperationException();
    }

}
