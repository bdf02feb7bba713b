/*
 * Element variant used when an element has attributes or brings in its own namespace declaration;
 * it keeps both. Its copy duplicates the attribute array and reparents every attribute to the new
 * element, while the inherited composite copy handles the children.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.model.Node;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QName;

final class ComplexElementNode extends ElementNode {

  public ComplexElementNode(final QName name, final NamespaceDecl namespaceDecl) {
    super(name);
    namespaceDecl_ = namespaceDecl;
  }

  boolean isComplexElement() {
    return true;
  }

  void setAttributes(final AttributeNode[] attributes) {
    attributes_ = attributes;
  }

  public Node[] getAttributes() {
    return attributes_;
  }

  NormalNode createCopy() {
    final ComplexElementNode node = new ComplexElementNode(name_, namespaceDecl_);
    if (attributes_ != null) {
      final int count = attributes_.length;
      node.attributes_ = new AttributeNode[count];
      for (int a=0; a<count; a++) {
        node.attributes_[a] = new AttributeNode(attributes_[a], node);
      }
    }
    return node;
  }

  public NamespaceDecl getNamespaceDecl() {
    // A null declaration defers to the parent, so the lookup climbs until some ancestor supplies
    // one.
    return namespaceDecl_ != null ? namespaceDecl_
                                  : parent_.getNamespaceDecl();
  }

  private NamespaceDecl  namespaceDecl_;
  private AttributeNode attributes_[];
}
