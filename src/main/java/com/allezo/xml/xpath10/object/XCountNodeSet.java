/*
 * Node set that keeps only a count of the nodes added and never the nodes, so getNode always
 * throws.
 */
package com.allezo.xml.xpath10.object;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathException;

class XCountNodeSet extends XMutableNodeSet {

  protected XCountNodeSet() {
  }

  public int getOrdering() {
    return 2;
  }

  public int size() {
    return size_;
  }

  public boolean isEmpty() {
    return size_ == 0;
  }

  public XmlCursor getNode(int index) {
    throw new XPathException("nodes are not stored in this nodeset");
  }

  /**
   * Grows the count to cover the index only when it lies past the end: with size 3, index 5 gives
   * 6 and index 1 leaves 3.
   */
  public void setNode(XmlCursor node, int index) {
    if (index >= size_) {
      size_ = index + 1;
    }
  }

  public void addNode(XmlCursor node) {
    size_++;
  }

  public void addNodes(XNodeSet nodeSet) {
    size_ += nodeSet.size();
  }

  public String toString() {
    return "{count=" + size_ + '}';
  }

  private int size_;
}
