/*
 * Base for nodes that own children, kept as a list that starts at firstChild_ and runs through the
 * TreeNode next_ and previous_ links, with a running child count. The first child is attached
 * through setFirstChild, and later children are appended as siblings, each raising the count. copy
 * rebuilds the whole subtree, and getTextValue walks it to gather text.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.NodeType;
import com.allezo.xml.model.Node;

abstract class CompositeNode extends TreeNode {

  void increaseChildCount() {
    childCount_++;
    // The count must stay below Integer.MAX_VALUE; reaching that value throws instead of letting
    // the counter overflow.
    if (childCount_ == Integer.MAX_VALUE) {
      throw new IllegalStateException("max value of children reached!");
    }
  }

  boolean isComplexElement() {
    return false;
  }

  public int getChildCount() {
    return childCount_;
  }

  public abstract boolean stripSpace();

  final public Node getFirstChild() {
    return firstChild_;
  }

  NormalNode getFirstChildImpl() {
    return firstChild_;
  }

  void setFirstChild(final TreeNode newChild) {
    // Only the first child can be set this way; later children are added through setNextSibling on
    // the current last child.
    if (firstChild_ != null) {
      throw new IllegalStateException("already has a first child");
    }
    firstChild_ = newChild;
    childCount_ = 1;
    newChild.parent_ = this;
  }

  NormalNode copy(final CompositeNode newParent) {
    final CompositeNode newNode = (CompositeNode) super.copy(newParent);
    TreeNode oldNext, newChild, newPrev;
    if (firstChild_ != null) {
      // Each child is copied with the new node as its parent and relinked in the same order, so
      // the copy keeps the serial numbers and the document order.
      newPrev = newChild = (TreeNode) firstChild_.copy(newNode);
      newNode.firstChild_ = newChild;
      oldNext = firstChild_.next_;
      newNode.increaseChildCount();
      while (oldNext != null) {
        newChild = (TreeNode) oldNext.copy(newNode);
        newPrev.next_ = newChild;
        newChild.previous_ = newPrev;
        oldNext = oldNext.next_;
        newNode.increaseChildCount();
        newPrev = newChild;
      }
    }
    return newNode;
  }

  /**
   * Returns the text content of a composite node as a String.
   * @return The text content.
   */
  public String getTextValue() {
    final StringBuffer sb = new StringBuffer();
    Node n = firstChild_, next;
    while (n != null) {
      next = null;
      if (n.getType() == NodeType.TEXT) {
        sb.append(n.getValue());
      }
      else {
        next = n.getFirstChild();
      }
      if (next != null) {
        n = next;
      }
      else {
        // Climbs until some ancestor has a next sibling; reaching this node itself ends the walk,
        // so the starting node's own siblings are never visited.
        while (next == null) {
          next = n.getNextSibling();
          if (next != null) {
            n = next;
          }
          else {
            // No next sibling, follow parent.
            n = n.getParent();
            if (n == this) {
              n = null;
              break;
            }
          }
        }
      }
    }
    return sb.toString();
  }

  protected TreeNode  firstChild_;

  private int childCount_;   // fewer than 2^31-1 children supported

}
