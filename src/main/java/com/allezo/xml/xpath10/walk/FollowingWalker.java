package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

/**
 * Iterates over the following nodes of a node in document order.
 */
public class FollowingWalker implements ModelWalker {

  private FollowingWalker() {
  }

  /**
   * Following nodes exclude descendants, so the first step skips the subtree and goes to the next
   * sibling of the node or of its nearest ancestor that has one.
   */
  public boolean gotoFirstNode(XmlCursor node) {
    int t = node.getNodeType();
    if (t == org.w3c.dom.Node.ATTRIBUTE_NODE || t == 6) {
      // the following nodes of an attribute or namespace node
      // start with the children of its element
      node.toParent();
      // An element without children falls through to the sibling search below.
      if (node.toFirstChild()) {
        return true;
      }
    }
    
    do {
      if (node.toNextSibling()) {
        return true;
      }
    } while (node.toParent());
    return false;
  }

  /**
   * Later steps descend into the last node returned, because its descendants follow it.
   */
  public boolean gotoNextNode(XmlCursor node) {
    if (node.toFirstChild()) {
      return true;
    }
    do {
      if (node.toNextSibling()) {
        return true;
      }
    } while (node.toParent());
    return false;
  }

  public final static FollowingWalker INSTANCE = new FollowingWalker();
}
