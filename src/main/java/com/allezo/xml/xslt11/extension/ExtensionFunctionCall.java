/*
 * Calls an extension function named by namespace URI and local name. The function is resolved
 * lazily through the XsltContext on the first evaluation and cached in function_ for later calls.
 * Context dependencies can be computed exactly only after that resolution.
 */
package com.allezo.xml.xslt11.extension;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.VariableExpression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

public class ExtensionFunctionCall extends VariableExpression
{
    private String namespaceUri_;
    private String functionName_;
    private Expression[] arguments_;
    private Function function_;

    public ExtensionFunctionCall(String functionName, String namespaceUri,
                                 Expression[] arguments)
    {
        int argCount = arguments == null ? 0 : arguments.length;
        // Null or empty argument arrays are replaced by the shared Function.NULL_ARGUMENTS, so the
        // loops below never see null.
        arguments_ = argCount > 0 ? arguments : Function.NULL_ARGUMENTS;
        namespaceUri_ = namespaceUri;
        functionName_ = functionName;
    }

    public int getContextDependencies()
    {
        if (function_ == null) {
            // function not yet resolved: assume dependence on every context
            return 65535;
        }
        else {
            // The result is the bitwise OR of the function's own flags and each argument's; for
            // example, flags 1 and 4 combine to 5.
            int dependencies = function_.getContextDependencies();
            for (int i = 0, n = arguments_.length; i < n; i++) {
                dependencies |= arguments_[i].getContextDependencies();
            }
            return dependencies;
        }
    }

    public XObject toXObject(XPathContext context)
    {
        if (function_ == null) {
            // Resolved once and kept, so the context of the first evaluation decides the function
            // for every later one.
            function_ = XsltContext.cast(context).getExtensionFunction(
                namespaceUri_,
                functionName_,
                arguments_
            );
        }

        return function_.toXObject(context);
    }

    public void accept(ExpressionVisitor visitor)
    {
        // The name is given in '{uri}name' form; for example, uri 'urn:x' with name 'f' gives
        // '{urn:x}f'.
        visitor.function(this, '{' + namespaceUri_ + '}' + functionName_, arguments_);
    }
}
