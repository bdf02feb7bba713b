/*
 * Depth-first walk confined to the subtree of the start node, which is recognised by its serial
 * id.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

/**
 * Iterates over every node of a subtree in document order.
 */
public class DescendantsWalker implements ModelWalker {

  public DescendantsWalker() {
    this(false);
  }
  
  public DescendantsWalker(boolean includeStartNode) {
    includeStartNode_ = includeStartNode;
  }
  
  public boolean gotoFirstNode(XmlCursor startNode) {
    startNodeId_ = startNode.getNodeSerialId();
    // The start node itself is the first result, and the cursor is not moved.
    if (includeStartNode_) {
      return true;
    } else {
      return gotoNextNode(startNode);
    }
  }

  /**
   * Goes to the first child if there is one; otherwise it climbs, trying the next sibling at each
   * level, until it stands on the start node again. Example: for start A with children B (a leaf)
   * and C, A goes to B, B goes to C, then C climbs to A and returns false.
   */
  public boolean gotoNextNode(XmlCursor node) {
    boolean r = node.toFirstChild();
    if (!r) {
      while (!r && node.getNodeSerialId() != startNodeId_) {
        r = node.toNextSibling();
        if (!r) {
          node.toParent();
        }
      }
    }
    return r;
  }

  private boolean includeStartNode_;
  private int startNodeId_;
}
