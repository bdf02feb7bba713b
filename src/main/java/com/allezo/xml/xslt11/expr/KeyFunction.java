/*
 * Implements the XSLT key function by looking up nodes in the XsltContext's key tables by key name
 * and value. The key name may be prefixed, and the prefix is resolved through namespace
 * declarations captured at compile time. A node-set value is treated as a list of values whose
 * lookups are merged into one union.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.NodeSetFunction;
import com.allezo.xml.xpath10.object.XEmptyNodeSet;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

/**
 * The XSLT <tt>key</tt> function.
 */
public class KeyFunction
    extends NodeSetFunction
    implements XsltFunction
{

    public static final FunctionType TYPE = new XsltFunctionType(
            "key", new int[] { XObject.TYPE_STRING, XObject.TYPE_VARIABLE }, 2, 2);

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
        namespaceDecl_ = ((KeyFunction)function).namespaceDecl_;
    }

    public NamespaceDecl getNamespaceContext() {
        return namespaceDecl_;
    }

    public XNodeSet toNodeSet(XPathContext context, int ordering) {
        XsltContext xsltContext = XsltContext.cast(context);

        String keyName = arguments_[0].toStringValue(context);
        // A prefixed name is rewritten as URI, colon, local part: "p:k" with p bound to URI u
        // becomes "u:k", and getKeyNodes is queried with that form. An unprefixed name is used as
        // written.
        String prefix = XmlUtil.getPrefix(keyName);
        if (prefix != null) {
            String namespaceUri = XsltContext.getNamespaceUri(
                    namespaceDecl_, prefix);
            keyName = namespaceUri + ':' + XmlUtil.getLocalPart(keyName);
        }
        XObject value = arguments_[1].toXObject(context);

        // A value that is not a node set is looked up once, by its string value.
        if (value.getType() != XObject.TYPE_NODESET) {
            // single value: look up the key by its string value
            return xsltContext.getKeyNodes(keyName, value.toStringValue());
        }

        XNodeSet values = value.toNodeSet();
        int size = values.size();

        // An empty node set returns the shared empty set without any lookup.
        if (size == 0) {
            return XEmptyNodeSet.INSTANCE;
        }

        // union of each key(s, referenced string)
        XNodeSet result = xsltContext.getKeyNodes(
                keyName, values.toStringValue(0));
        // Each step merges the union so far with the next lookup into a new set; intermediate sets
        // are created with 0 and only the last merge uses the requested ordering. For values a, b
        // and c, i=1 merges key(a) with key(b), and i=2 merges that with key(c) in the requested
        // order. With one value the loop is skipped and the lookup result is returned unchanged.
        for (int i = 1; i < size; i++) {
            XNodeSet next = xsltContext.getKeyNodes(
                    keyName, values.toStringValue(i));
            XMutableNodeSet res = XNodeSetFactory.create(
                    i == size - 1 ? ordering : 0);
            res.merge(result, next);
            result = res;
        }
        return result;
    }

    public void toNodeSet(XPathContext context, XMutableNodeSet result) {
        result.addNodes(toNodeSet(context));
    }

}
