/*
 * Supplies leaf defaults for Node implementations: no children, name, prefix, namespace or
 * attributes, which subclasses override. Inherited xml:lang and xml:base values are found by
 * walking up parent links and scanning each node's attributes. Equality delegates to equalsNode
 * and hashing to the global id, so nodes that compare equal must share a global id.
 */
package com.allezo.xml.model.build;

import com.allezo.xml.model.ModelCursor;
import com.allezo.xml.model.Node;
import com.allezo.xml.name.QName;
import com.allezo.xml.util.UriUtil;

/**
 * The class <code>AbstractNode</code> provides the basic node behavior
 * needed by upper-level API
 */
abstract public class AbstractNode implements Node {

    public String getTypeName() {
        return ModelCursor.getNodeTypeName(getType());
    }

    public int getChildCount() {
        return 0;
    }

    public Node getFirstChild() {
        return null;
    }

    /**
     * With a parent, this is the parent's first child; without one, preceding siblings are
     * followed until none is left, so a lone node returns itself.
     */
    public Node getFirstSibling() {
        Node parent = getParent();
        if (parent != null) {
            return parent.getFirstChild();
        } else {
            Node node = this;
            while (true) {
                Node prev = node.getPrevSibling();
	            if (prev == null)
	                return node;
	            node = prev;
            }
        }
    }

    public QName getQName() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getLocalName() {
        return getName();
    }

    public String getPrefix() {
        return null;
    }

    public String getNamespaceUri() {
        return null;
    }

    public boolean hasName(QName qname) {
        return false;
    }

    public boolean hasNamespaceUri(QName qname) {
        return false;
    }

    public Node[] getAttributes() {
        return null;
    }

    public String getLanguage() {
        return getInheritedAttribute("http://www.w3.org/XML/1998/namespace",
                                     "lang");
    }

    /**
     * The nearest inherited xml:base value is combined with the document base URI through
     * UriUtil.getUri; with none, the document base URI is returned as is.
     */
    public String getBaseUri() {
        String nodeUri = getInheritedAttribute("http://www.w3.org/XML/1998/namespace",
                                               "base");
        String documentUri = getRoot().getDocumentBaseUri();
        return nodeUri==null ? documentUri : UriUtil.getUri(nodeUri,
                                                            documentUri);
    }

    /**
     * Checks this node, then each ancestor, returning the first attribute whose QName matches, so
     * nearer declarations win; null if no node on the path has it.
     */
    protected String getInheritedAttribute(String namespaceUri,
                                           String name) {
        Node node = this;
        while (node != null) {
            Node[] attributes = node.getAttributes();
            if (attributes != null) {
                for (int i = 0; i < attributes.length; i++) {
                    Node attr = attributes[i];
                    if (attr.getQName().equalsName(namespaceUri, name))
                        return attr.getValue();
                }
            }
            node = node.getParent();
        }
        return null;
    }

    public Node[] getNamespaceNodes() {
        return null;
    }

    public boolean equals(Object other) {
        return other instanceof Node ? equalsNode((Node) other) : false;
    }

    public int hashCode() {
        return getGlobalId().hashCode();
    }

    public ModelCursor toCursor() {
        return new ModelCursor(this);
    }

    abstract public String toString();

    public String toString(String strVal) {
        return getTypeName() + '[' + strVal + "]@" + getLocalId();
    }

}
