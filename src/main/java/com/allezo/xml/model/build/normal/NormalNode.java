/*
 * Common base of all nodes in this model, holding the parent link and a serial number. Through the
 * root, the serial number gives each node's local id, global id and line number. It also fixes
 * document order: compareToNode subtracts serial numbers, so a negative result means this node
 * comes first.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.NodeType;
import com.allezo.xml.model.Node;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.model.build.AbstractNode;
import com.allezo.xml.name.NamespaceDecl;

abstract class NormalNode extends AbstractNode {
  public RootNode getRoot() {
    NormalNode n = parent_;
    // Walks up through the parents until it reaches the root. The root overrides this method, so
    // every other node needs a chain of parents that ends at a root.
    while (n.getType() != NodeType.ROOT) {
      n = n.parent_;
    }
    return (RootNode) n;
  }

  public Node getParent() {
    return parent_;
  }

  NormalNode getFirstChildImpl() {
    return null;
  }

  public Node getNextSibling() {
    return null;
  }

  public Node getPrevSibling() {
    return null;
  }

  public Node getCacheableNode() {
    return this;
  }

  public NamespaceDecl getNamespaceDecl() {
    return parent_ != null ? parent_.getNamespaceDecl() : null;
  }

  public int getLocalId() {
    return serialNumber_;
  }

  public String getGlobalId() {
    return ((NormalRootNode) getRoot()).getGlobalId(serialNumber_);
  }

  public boolean equalsNode(final Node other) {
    return (other == this);
  }

  public int compareToNode(final Node other) {
    return serialNumber_ - ((NormalNode) other).serialNumber_;
  }

  void setSerialNumber(final int serialNumber) {
    serialNumber_ = serialNumber;
  }

  NormalNode copy(final CompositeNode newParent) {
    final NormalNode newNode = createCopy();
    newNode.parent_       = newParent;
    // The copy keeps the original serial number, so ids, order and line lookups stay the same in a
    // copied subtree.
    newNode.serialNumber_ = serialNumber_;
    return newNode;
  }

  NormalNode createCopy() {
    // Should not be called from here, but from derived classes only
    throw new InternalError();
  }

  public int getLineNumber() {
    return ((NormalRootNode) getRoot()).getLineNumber(this);
  }

  public abstract String toString();

  protected CompositeNode parent_;

protected int serialNumber_;  
}
