/*
 * Loads external documents for the XSLT document function and returns their root nodes as one
 * ordered node set. toNodeSet works out an href and a base for each reference, performEvaluate
 * turns a base node into a base URI, and add loads the document through the XsltContext and adds
 * its root. The base URI captured at compile time by initContextParameters is used only when a
 * single argument that is not a node set is given.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.util.UriUtil;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.NodeSetFunction;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

/**
 * The XSLT <tt>document</tt> function.
 */
public class DocumentFunction
    extends NodeSetFunction
    implements XsltFunction
{

    public static final FunctionType TYPE = new XsltFunctionType(
            "document", new int[] { XObject.TYPE_VARIABLE, XObject.TYPE_NODESET }, 1, 2);

    /**
     * Base URI from the static context where the call was compiled.
     */
    private String defaultBaseUri_;

    public FunctionType getFunctionType() {
        return TYPE;
    }

    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_STATIC | super.getContextDependencies();
    }

    public void initContextParameters(StaticExprContext context) {
        defaultBaseUri_ = context.getBaseUri();
    }

    public void copyContextParameters(Function old) {
        defaultBaseUri_ = ((DocumentFunction)old).defaultBaseUri_;
    }

    public String getDefaultBaseUri() {
        return defaultBaseUri_;
    }

    public XNodeSet toNodeSet(XPathContext context, int ordering) {
        XsltContext xsltContext = XsltContext.cast(context);
        // The result is created ordered whatever ordering was requested, and all the loads below
        // add to this one set.
        XMutableNodeSet result = XNodeSetFactory.create(XNodeSet.ORDER_ORDERED);
        XObject ox = arguments_[0].toXObject(xsltContext);

        if (arguments_.length == 1) {
            // With one node-set argument, each node's string value is an href, resolved against
            // the base URI of the document that this node belongs to.
            if (ox.getType() == XObject.TYPE_NODESET) {
                XNodeSet baseNodes = ox.toNodeSet();
                int size = baseNodes.size();
                for (int i = 0; i < size; i++) {
                    XmlCursor baseNode = baseNodes.getNode(i);
                    performEvaluate(xsltContext, baseNode.getNodeValue(),
                            baseNode, result);
                }
            } else {
                // A plain string bypasses performEvaluate and resolves against the compile-time
                // base URI, so a relative href is not rejected on this path.
                String href = ox.toStringValue();
                add(xsltContext, href, defaultBaseUri_, result);
            }
        } else { // arguments_.length == 2
            XNodeSet nodes = arguments_[1].toNodeSet(xsltContext, XNodeSet.ORDER_CONVERTIBLE);
            // Only the first node of the second argument supplies the base. An empty set leaves it
            // null, and performEvaluate then accepts only absolute hrefs.
            XmlCursor baseNode = (nodes.isEmpty() ? null : nodes.getNode(0));

            if (ox.getType() == XObject.TYPE_NODESET) {
                XNodeSet refs = ox.toNodeSet();
                int size = refs.size();
                for (int i = 0; i < size; i++) {
                    XmlCursor ref = refs.getNode(i);
                    performEvaluate(xsltContext, ref.getNodeValue(),
                            baseNode, result);
                }
            } else {
                performEvaluate(xsltContext, ox.toStringValue(), baseNode,
                        result);
            }
        }

        return result;
    }

    public void toNodeSet(XPathContext context, XMutableNodeSet result) {
        result.addNodes(toNodeSet(context));
    }

    private void performEvaluate(
            XsltContext xsltContext, String href, XmlCursor baseNode,
            XMutableNodeSet result)
    {
        String baseUri;
        if (baseNode == null) { // no base node: only absolute uris can be resolved
            // A relative href here fails the whole call with an XsltException instead of yielding
            // an empty set.
            if (!UriUtil.isAbsoluteUri(href)) {
                throw new XsltException("invalid call to document function: " +
                    "uri is relative ('" + href + "') and base uri missing");
            }
            baseUri = null;
        } else {
            baseUri = baseNode.getDocumentBaseUri();
        }
        add(xsltContext, href, baseUri, result);
    }

    /**
     * Loads the document at a certain URI and adds its root
     * node to a node set.
     */
    private void add(XsltContext xsltContext, String href, String baseUri,
            XMutableNodeSet result)
    {
        // A null model adds nothing, and a document already contained in the result is not added
        // again.
        XmlCursor external = xsltContext.getModel(href, baseUri);
        if (external == null || result.contains(external)) return;
        // The cursor's position is saved and then restored around the move to the root, so the
        // cursor returned by getModel is left where it was once its root has been added.
        external.pushPosition();
        external.toRoot();
        result.addNode(external);
        external.popPosition();
    }

}
