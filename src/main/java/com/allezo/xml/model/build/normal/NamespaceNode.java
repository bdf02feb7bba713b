/*
 * Namespace node built on demand by an element; its name is a prefix and its value is a URI. Each
 * call creates fresh objects, so equality compares prefix, URI and parent element instead of
 * object identity.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.NodeType;
import com.allezo.xml.model.Node;
import com.allezo.xml.model.NodeVisitor;
import com.allezo.xml.name.QName;

/*
 * The serial number is used as the equals/compareTo operator
 * and thus NamespaceNode objects have to have
 * unique serial numbers.
 */
class NamespaceNode extends NormalNode {
  public NamespaceNode(final String prefix, final String uri, final ElementNode parent) {
    prefix_ = prefix;
    uri_    = uri;
    parent_ = parent;
  }

  public int getType() {
    return NodeType.NAMESPACE;
  }

  public String getName() {
    return prefix_;
  }

  public QName getQName() {
    // No QName is stored, so one is fetched from the root's name pool using only the prefix.
    return getRoot().getNodeNamePool().getName(null, prefix_, null);
  }
  
  public boolean hasName(final QName queryName) {
    return queryName.equalsName(null, prefix_);
  }

  public boolean hasNamespaceUri(final QName queryName) {
    // Namespace nodes carry no namespace, so only a query without a namespace URI matches.
    return queryName.getNamespaceUri() == null;
  }

  public String getValue() {
    return uri_;
  }

  public boolean equalsNode(final Node other) {
    return (other.getType() == NodeType.NAMESPACE
            && other.getName().equals(getName())
            && other.getValue().equals(getValue())
            && other.getParent().equalsNode(parent_));
  }

  public void accept(final NodeVisitor visitor) {
    visitor.namespace(this);
  }

  public String toString() {
    return toString("'"+prefix_+"'="+uri_);
  }
  
  private String prefix_, uri_;
}
