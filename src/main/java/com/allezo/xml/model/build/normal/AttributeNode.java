/*
 * Attribute node that hangs off an element without joining its child and sibling chain: the
 * element holds it in an array, and it points back through parent_. Name queries are answered by
 * the QName. The second constructor reuses a blueprint's name and value under a new parent, which
 * is how an element copy gets attributes of its own.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.NodeType;
import com.allezo.xml.model.NodeVisitor;
import com.allezo.xml.name.QName;

final class AttributeNode extends NormalNode {
  public AttributeNode(final QName name, final String value, final ElementNode parent) {
    name_   = name;
    value_  = value;
    parent_ = parent;
  }

  public AttributeNode(final AttributeNode blueprint, final ElementNode parent) {
    name_   = blueprint.name_;
    value_  = blueprint.value_;
    parent_ = parent;
  }

  public int getType() {
    return NodeType.ATTRIBUTE;
  }

  public String getValue() {
    return value_;
  }

  public QName getQName() {
    return name_;
  }

  public String getName() {
    return name_.getName();
  }

  public String getPrefix() {
    return name_.getPrefix();
  }

  public boolean hasName(final QName queryName) {
    return name_.equals(queryName);
  }

  public boolean hasNamespaceUri(final QName queryName) {
    // Matches on namespace only, by comparing the namespace URI ids of both names rather than the
    // URI strings.
    return name_.getNamespaceUriId() == queryName.getNamespaceUriId();
  }

  public String getLocalName() {
    return name_.getLocalName();
  }

  public String getNamespaceUri() {
    return name_.getNamespaceUri();
  }

  public void accept(final NodeVisitor visitor) {
    visitor.attribute(this);
  }

  public String toString() {
    return toString(name_.getName());
  }

  private QName  name_;
  private String value_;
}
