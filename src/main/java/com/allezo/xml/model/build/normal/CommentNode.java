/*
 * Leaf node for a comment: its text is the node's value, and copies carry only that text while the
 * shared copy step sets parent and serial number.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.NodeType;
import com.allezo.xml.model.NodeVisitor;

final class CommentNode extends TreeNode {
  public CommentNode(final String data) {
    data_ = data;
  }

  public int getType() {
    return NodeType.COMMENT;
  }

  public String getValue() {
    return data_;
  }

  /**
   * Copies the data only; NormalNode.copy sets the parent and serial number.
   */
  NormalNode createCopy() {
    return new CommentNode(data_);
  }

  public void accept(final NodeVisitor visitor) {
    // Double dispatch lets each visitor handle comments in its own callback.
    visitor.comment(this);
  }

  public String toString() {
    return toString(data_);
  }

  private String data_;
}
