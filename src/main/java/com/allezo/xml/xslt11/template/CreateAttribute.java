package com.allezo.xml.xslt11.template;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.Output;
import com.allezo.xml.util.XmlUtil;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

import java.io.IOException;

/**
 * Represents an &lt;xsl:attribute&gt; instruction. A <code>CreateAttribute</code> evaluates
 * its template and creates an attribute of the given name containing the value.
 */
public class CreateAttribute extends Template {
    private AttributeValue computedName_;
    private AttributeValue computedUri_;
    private String stringValue_;
    private Template templateValue_;

    private NamespaceDecl namespaceContext_;

    /**
     * Constructor for <code>CreateAttribute</code>
     *
     * @param namespaceContext The context of all the namespace uris and prefixes
     * @param name             name of the attribute
     * @param namespaceUri     namespace uri of the attribute
     * @param template         the template computing the attribute value
     * @param stringValue      String value of the attribute
     */
    public CreateAttribute(NamespaceDecl namespaceContext, AttributeValue name, AttributeValue namespaceUri, Template template, String stringValue) {
        namespaceContext_ = namespaceContext;
        computedName_ = name;
        computedUri_ = namespaceUri;
        // The template takes priority over stringValue. With neither, the value is "", so
        // stringValue_ is never null when templateValue_ is null.
        if (template != null) { // otherwise string
            templateValue_ = addChild(template);
        } else if (stringValue != null) {
            stringValue_ = stringValue;
        } else {
            stringValue_ = "";
        }
    }

    public void accept(TemplateVisitor visitor) {
        visitor.attribute(computedName_, computedUri_, namespaceContext_, stringValue_, templateValue_);
    }

    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r)
            throws IOException {
        String name = computedName_.evaluate(c);
        if (!XmlUtil.isQName(name)) {
            throw new XsltException("attribute name '" + name
                    + "' is not a valid QName");
        }
        // A bare "xmlns" name is an error. A name with the "xmlns:" prefix is silently skipped
        // below.
        if ("xmlns".equals(name)) {
            throw new XsltException("attribute name cannot be 'xmlns'");
        }
        String localName = name;
        String prefix = null;
        String uri = null;
        int p = name.indexOf(':');
        if (p >= 0) {
            localName = name.substring(p + 1);
            prefix = name.substring(0, p);
            if (prefix.equals("xmlns")) {
                return; // any attribute with "xmlns:" prefix is ignored
            }
        }
        if (computedUri_ != null) {
            uri = computedUri_.evaluate(c);
            // An empty namespace puts the attribute in no namespace and drops any prefix from the
            // name; e.g. "a:b" with namespace "" becomes "b".
            if (uri == null || uri.length() == 0) { // null or zero-length
                name = localName;
                prefix = uri = null;
            } else {
                // The name has no prefix but the namespace is non-empty, so a prefix bound to that
                // uri is looked up. If one is found, "b" becomes "p:b". If none is found, the name
                // stays unprefixed while uri is still set.
                if (prefix == null) {
                    prefix = namespaceContext_.getPrefix(uri);
                    if (prefix != null && prefix.length() > 0) {
                        name = prefix + ':' + name;
                    }
                }
            }
        } else { // invariant: prefix not "xmlns" 
            if (prefix != null) { // not null; not "xmlns"
                uri = XsltContext.getNamespaceUri(namespaceContext_, prefix);
            } // else uri = null
        } // end else
        // The value is computed only after the name checks, so an invalid name throws before the
        // content template runs.
        String value = (templateValue_ != null) ? instantiate(c, templateValue_) : stringValue_;
        r.addAttribute(name, prefix, uri, value);
    }
}
