/*
 * Implements the start of xsl:element. The name and the optional namespace attribute value
 * templates are evaluated against the context, split into prefix and local name, and resolved to a
 * namespace URI. The element is then opened, its namespace is declared and its attribute sets are
 * applied. The element is left open: a later CreateElementEnd closes it, so anything instantiated
 * in between becomes its content.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.Output;
import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

import java.io.IOException;

/**
 * <code>CreateElement</code> represents the start of an &lt;xsl:element&gt;
 * instruction. It starts an element with the computed name and applies the
 * attribute sets.
 */
public class CreateElement extends Template {
    private AttributeValue computedName_;
    private AttributeValue computedUri_;
    private AttributeSet[] attributeSets_;

    private NamespaceDecl namespaceDecl_;

    public CreateElement(NamespaceDecl namespaceContext, AttributeValue name, AttributeValue namespaceUri, AttributeSet[] sets) {
        namespaceDecl_ = namespaceContext;
        computedName_ = name;
        computedUri_ = namespaceUri;
        attributeSets_ = sets;
    }

    public void accept(TemplateVisitor visitor) {
        visitor.startElement(computedName_, computedUri_, namespaceDecl_, attributeSets_);
    }

    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r)
            throws IOException {
        // The name is computed on every instantiation; for example 'h:p' yields prefix 'h' and
        // local name 'p'.
        String name = computedName_.evaluate(c);
        if (!XmlUtil.isQName(name)) {
            throw new XsltException("element name '" + name
                    + "' is not a valid QName");
        }
        String localName = name;
        String prefix = null;
        String uri = null;
        int p = name.indexOf(':');
        if (p >= 0) {
            prefix = name.substring(0, p);
            localName = name.substring(p + 1);
        }
        if (computedUri_ != null) {
            uri = computedUri_.evaluate(c);
            // An empty namespace value puts the element in no namespace and drops any prefix, so
            // 'h:p' becomes plain 'p'.
            if (uri == null || uri.length() == 0) { // null or zero-length
                name = localName;
                uri = null;
            } else {
                // An unprefixed name with a namespace gets the empty prefix, so the URI is
                // declared below as the default namespace.
                if (prefix == null) { // don't declare a prefix
                    prefix = "";
                    name = localName;
                }
            }
        } else {
            // Without a namespace attribute, a prefix is resolved through the stylesheet's
            // declarations. An unprefixed name, or one with the 'xmlns' prefix, takes the in-scope
            // default namespace if there is one, together with the empty prefix.
            if (prefix != null && !prefix.equals("xmlns")) { // not null; not
                // "xmlns"
                uri = XsltContext.getNamespaceUri(namespaceDecl_, prefix);
            } else if (namespaceDecl_ != null) {
                uri = namespaceDecl_.getNamespaceUri("");
                if (uri != null)
                    prefix = "";
            }
        } // end else
        // CDATA-section handling is decided from the output format by URI and local name, not by
        // the prefixed name.
        r.startElement(uri, name, null, c.getOutputFormat().isCDataSectionElement(uri, localName));
        // The resolved URI is declared on the new element itself.
        if (uri != null)
            r.addNamespace(prefix, uri, false);
        // Attribute sets are applied while the element is still open and before any content.
        if (attributeSets_ != null) {
            for (int i = 0; i < attributeSets_.length; i++)
                attributeSets_[i].instantiate(c, r);
        }
    }
}
