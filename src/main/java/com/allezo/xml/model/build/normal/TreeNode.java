/*
 * Node that can sit in a parent's child list, linked to its neighbours through next_ and
 * previous_.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.model.Node;

abstract class TreeNode extends NormalNode {

  final public Node getNextSibling() {
    return next_;
  }

  final public Node getPrevSibling() {
    return previous_;
  }

  void setNextSibling(final TreeNode newNode) {
    // Children can only be appended: a node that already has a following sibling refuses another.
    // The new node joins this node's parent and raises that parent's child count.
    if (next_ != null) {
      throw new IllegalStateException("already has a next sibling: "+this);
    }
    next_ = newNode;
    newNode.previous_ = this;
    newNode.parent_ = parent_;
    parent_.increaseChildCount();
  }

  protected TreeNode next_;

  protected TreeNode previous_;
}
