/*
 * Stands in for a function call that cannot be used. Its function type is named "invalid", and
 * evaluation through toXObject throws XsltException with the stored message. Only the static
 * dependency is reported, since no context value is read before the error.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.VariableFunction;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltException;

/**
 * A placeholder for a function whose evaluation raises
 * an error when requested.
 */
public class InvalidFunction
    extends VariableFunction
{

    public static final FunctionType TYPE = new FunctionType("invalid");

    public FunctionType getFunctionType() {
        return TYPE;
    }

    private String message_;

    public InvalidFunction(String message) {
        message_ = message;
    }

    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_STATIC;
    }

    public XObject toXObject(XPathContext context) {
        throw new XsltException(message_);
    }

}
