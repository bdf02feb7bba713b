package com.allezo.xml.xpath10.object;

import com.allezo.xml.cursor.CursorComparator;
import com.allezo.xml.cursor.XmlCursor;

/**
 * Keeps only the first node in document order. The size is unknown, and only index 0 can be read.
 */
class XConvertibleNodeSet extends XMutableNodeSet {

  public int getOrdering() {
    return 4;
  }

  public int size() {
    // Callers must use isEmpty or getNode(0) instead of size.
    throw new IllegalStateException("no size information available");
  }

  public boolean isEmpty() {
    return node_ == null;
  }

  public XmlCursor getNode(int index) {
    if (index != 0) {
      throw new IllegalStateException("cannot return node for index " + index);
    }
    return node_;
  }

  /**
   * Once a node is kept, later nodes are ignored. The incoming cursor is duplicated before it is
   * stored.
   */
  public void addNode(XmlCursor node) {
    if (node_ == null) {
      node_ = node.duplicate();
    }
  }

  public void addNodes(XNodeSet nodeSet) {
    if (node_ == null && !nodeSet.isEmpty()) {
      // The set's first node is stored as returned, without duplicating it.
      node_ = nodeSet.getNode(0);
    }
  }

  /**
   * Only the head of each input is compared. This yields the earliest node overall only when each
   * input starts with its earliest node.
   */
  protected void mergeSingleDoc(XNodeSet set1, XNodeSet set2) {
    if (node_ == null) {
      // Take the first node of each set for comparison
      XmlCursor node1 = set1.getNode(0);
      XmlCursor node2 = set2.getNode(0);

      // Keep the node that is 'first' in document order, if they are equal it
      // matters not so we take node1
      boolean takeFirstNode = CursorComparator.compareCursors(node1, node2) <= 0;
      node_ = takeFirstNode ? node1 : node2;
    }
  }

  protected void mergeMultiDoc(XNodeSet set1, XNodeSet set2) {
    if (node_ == null) {
      // Take the first node of each set for comparison
      XmlCursor node1 = set1.getNode(0);
      XmlCursor node2 = set2.getNode(0);
      int docId1 = node1.getDocumentId();
      int docId2 = node2.getDocumentId();

      // Keep the node that is 'first' in document order, if they are equal it
      // matters not so we take node1
      boolean takeFirstNode;
      if (docId1 == docId2) {
        takeFirstNode = CursorComparator.compareCursors(node1, node2) <= 0;
      } else {
        // Across documents, the node with the lower document id counts as earlier.
        takeFirstNode = docId1 < docId2;
      }
      node_ = takeFirstNode ? node1 : node2;
    }
  }

  private XmlCursor node_;
}
