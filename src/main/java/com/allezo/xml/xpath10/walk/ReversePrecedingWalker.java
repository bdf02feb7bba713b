/*
 * Yields the preceding nodes in reverse document order. Each previous sibling is entered at its
 * last descendant. When no sibling is left, the walk climbs and returns the parent, unless that
 * parent is the start's ancestor held in nextAncestorId_; that ancestor is skipped and its own
 * parent becomes the next one to skip.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

/*
 * Walks over the preceding nodes of a node in reverse document order.
 */
public class ReversePrecedingWalker implements ModelWalker {

  public boolean gotoFirstNode(XmlCursor node) {
    initNextAncestorId(node);
    return proceed_? gotoNextNode(node) : false;
  }

  public boolean gotoNextNode(XmlCursor node) {
    while (proceed_) {
      if (node.toPreviousSibling()) {
        gotoLastOfSubtree(node);
        return true;
      }
      if (node.toParent()) {
        if (node.getNodeSerialId() != nextAncestorId_) {
          return true;
        }
        initNextAncestorId(node);
        continue;
      }
      return false;
    }
    return false;
  }

  /**
   * Reads the parent's id and keeps the cursor where it was by bracketing the move with
   * pushPosition and popPosition.
   */
  private void initNextAncestorId(XmlCursor node) {
    node.pushPosition();
    if (node.toParent()) {
      nextAncestorId_ = node.getNodeSerialId();
      proceed_ = true;
    }
    node.popPosition();
  }
  
  /**
   * Descends by first child and then last sibling until it reaches a leaf, which is the last node
   * of the subtree in document order.
   */
  private void gotoLastOfSubtree(XmlCursor node) {
    while (node.toFirstChild()) {
      while (node.toNextSibling()) {
      }
    }
  }
  
  private int nextAncestorId_;
  private boolean proceed_;
  
}
