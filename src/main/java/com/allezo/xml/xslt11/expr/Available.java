/*
 * Resolves a possibly prefixed name given as the first argument into a namespace URI and a local
 * part, then hands both to the subclass's available check, which gives the boolean result. The
 * namespace declarations in scope are captured once from the static context at compile time and
 * reused on every evaluation.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.BooleanFunction;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.extension.ExtensionHandler;

/**
 * Base class for functions that react to the availability
 * of functions or elements.
 */
public abstract class Available
    extends BooleanFunction
    implements XsltFunction
{

    /**
     * Namespace declarations in scope where the call was compiled. They are set by
     * initContextParameters or copied from another instance, and must be present before
     * evaluation.
     */
    private NamespaceDecl namespaceContext_;

    public void initContextParameters(StaticExprContext context) {
        namespaceContext_ = context.getNamespaceContext();
    }

    public void copyContextParameters(Function old) {
        namespaceContext_ = ((Available)old).namespaceContext_;
    }

    public NamespaceDecl getNamespaceContext() {
        return namespaceContext_;
    }

    /**
     * Adds the static-context flag to the base dependencies because the result depends on the
     * captured namespace declarations.
     */
    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_STATIC | super.getContextDependencies();
    }

    public boolean toBooleanValue(XPathContext context) {
        String name = arguments_[0].toStringValue(context);
        String namespaceUri;

        // Everything before the first colon is the prefix, so "ext:foo" resolves prefix "ext" and
        // checks the local name "foo". A name without a colon is checked in the default namespace.
        int ci = name.indexOf(':');
        if (ci < 0) { // use default namespace uri
            namespaceUri = namespaceContext_.getNamespaceUri("");
        } else {
            namespaceUri = XsltContext.getNamespaceUri(
                    namespaceContext_, name.substring(0, ci));
            name = name.substring(ci + 1);
        }
        return available(context, namespaceUri, name);
    }

    public abstract boolean available(
            XPathContext context, String namespaceUri, String localName);

    public abstract boolean available(
            ExtensionHandler handler, String localName);

}
