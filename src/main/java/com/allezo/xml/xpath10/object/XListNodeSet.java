/*
 * Array-backed node set that holds the first node in its own field, so a single node needs no
 * array. The array is created when a second node arrives or when the constructor gets a positive
 * capacity.
 */
package com.allezo.xml.xpath10.object;

import com.allezo.xml.cursor.CursorComparator;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathException;

public final class XListNodeSet extends XMutableNodeSet {

  public XListNodeSet(int ordering, int capacity) {
    ordering_ = ordering;
    if (capacity > 0) {
      ensureCapacity(capacity);
    }
  }

  /**
   * First allocation takes max(8, amount + size_) slots and copies firstNode_ into slot 0; later
   * growth doubles unless that is still short, so length 8 plus 20 gives 28, not 16.
   */
  private void ensureCapacity(int additionalAmount) {
    if (nodes_ == null) {

      // initialize the array of nodes with room for the current and the requested
      // amount, but at least 8 entries
      nodes_ = new XmlCursor[Math.max(8, additionalAmount + size_)];
      nodes_[0] = firstNode_;
    } else {

      // double the current capacity, unless that is not enough
      XmlCursor[] temp = nodes_;
      int curLength = nodes_.length;
      int newLength = curLength * 2;
      if (curLength + additionalAmount > newLength) {
        newLength = curLength + additionalAmount;
      }
      nodes_ = new XmlCursor[newLength];
      System.arraycopy(temp, 0, nodes_, 0, size_);
    }
    capacity_ = nodes_.length;
  }

  public int getOrdering() {
    return ordering_;
  }

  public int size() {
    return size_;
  }

  public boolean isEmpty() {
    return size_ == 0;
  }

  public XmlCursor getNode(int index) {
    // Index 0 comes from firstNode_, which works before the array exists.
    return index == 0 ? firstNode_ : nodes_[index];
  }

  public void addNode(XmlCursor node) {
    if (node == null) {
      throw new XPathException("node is null");
    }
    // Each stored cursor is a duplicate of the argument; the first one also fills slot 0 when the
    // array already exists.
    if (size_ == 0) {
      firstNode_ = node.duplicate();
      size_++;
      if (nodes_ != null) {
        nodes_[0] = firstNode_;
      }
    } else {
      if (size_ >= capacity_) {
        ensureCapacity(1);
      }
      nodes_[size_++] = node.duplicate();
    }
  }

  public void addNodes(XNodeSet nodeSet) {
    int size = nodeSet.size();
    // For two or more nodes the cursors from nodeSet are stored as returned, without duplicate();
    // a single node goes through addNode.
    if (size > 1) {
      if (size_ + size > capacity_) {
        ensureCapacity(size);
      }
      if (size_ == 0) {
        firstNode_ = nodeSet.getNode(0);
      }
      for (int i = 0; i < size; i++) {
        nodes_[size_++] = nodeSet.getNode(i);
      }
    } else if (size == 1) {
      addNode(nodeSet.getNode(0));
    }
  }

  public void sort() {
    if (size() > 1) {
      // Only the first size_ slots are sorted, and firstNode_ is refreshed so index 0 matches the
      // array.
      CursorComparator.sort(nodes_, size_);
      firstNode_ = nodes_[0];
    }
    // The ordering becomes 0 even when there was nothing to sort.
    ordering_ = 0;
  }

  private XmlCursor firstNode_;
  private XmlCursor[] nodes_;
  private int size_;
  private int capacity_;
  private int ordering_;
}
