/*
 * Implements xsl:copy against the current context node. An element is reopened with its own name
 * and namespace declarations, filled from the attribute sets and then the content template, and
 * closed. The root adds only its content. Any other kind of node is copied as it is through
 * CopyBase, and its content template is not run.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;
import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * A <code>Copy</code> represents an &lt;xsl:copy&gt; instruction
 */
public class Copy extends CopyBase {
    /**
     * May be null, meaning no use-attribute-sets; it is checked before looping.
     */
    private AttributeSet[] sets_;
    private Template template_;

    /**
     * Constructor for <code>Copy</code>
     *
     * @param useAttributeSets use-attributes-set attribute
     * @param template         content
     */
    public Copy(AttributeSet[] useAttributeSets, Template template) {
        sets_ = useAttributeSets;
        template_ = addChild(template);
    }

    public void accept(TemplateVisitor visitor) {
        visitor.copy(sets_, template_);
    }
        
    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r) throws IOException {
        XmlCursor node = c.getNode();
        int nodeType = node.getNodeType();
        switch (nodeType) {
            case NodeType.ELEMENT:
                QName qname = node.getNodeQName();
                r.startElement(qname.getNamespaceUri(), qname.getName(), node.getNamespaceDecl(), qname.isCDataSectionName());
                // Attribute sets run right after startElement and before the content, so their
                // attributes land on the new element before any child output.
                if (sets_ != null) {
                    int setLength = sets_.length;
                    for (int i = 0; i < setLength; i++) {
                        sets_[i].instantiate(c, r);
                    }
                }
                instantiate(c, r, template_);
                r.endElement();
                break;
            // The root has no markup of its own, so only the content is instantiated and no
            // element is opened or closed.
            case NodeType.ROOT:
                instantiate(c, r, template_);
                break;
            // Attributes, text, comments, namespaces and processing instructions are copied whole;
            // the content template is skipped for them.
            default:
                copySimpleNode(node, r);
                break;
        }
        node = c.getNode();
    }
}
