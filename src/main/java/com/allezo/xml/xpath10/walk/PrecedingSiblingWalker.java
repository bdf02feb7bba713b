/*
 * Yields the siblings before the start node, from the first sibling forward, and stops when the
 * stored start id comes round again; an attribute node or a node of type 6 yields none. Example:
 * for siblings A, B, C starting at C, the walk gives A, then B, then false on reaching C.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

public class PrecedingSiblingWalker implements ModelWalker {

  public boolean gotoFirstNode(XmlCursor node) {
    int t = node.getNodeType();
    if (t != org.w3c.dom.Node.ATTRIBUTE_NODE && t != 6) {
      startId_ = node.getNodeSerialId();
      node.toFirstSibling();
      return node.getNodeSerialId() != startId_;
    }
    return false;
  }

  public boolean gotoNextNode(XmlCursor node) {
    return node.toNextSibling() && node.getNodeSerialId() != startId_;
  }
  
  private int startId_;
}
