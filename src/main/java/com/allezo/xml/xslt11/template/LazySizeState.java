package com.allezo.xml.xslt11.template;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.walk.EmptyWalker;
import com.allezo.xml.xpath10.walk.ModelWalker;
import com.allezo.xml.xslt11.XsltContext;

/**
 * This is a memory considerate state that doesn't count the number of
 * nodes until it is asked to do so, at which time it fetches the remaining
 * nodes, calculates the size and saves that to speed up all subsequent queries.
 */

final class LazySizeState extends XPathContext.State {
  private ModelWalker walker_;
  private XMutableNodeSet fetchedNodes_;
  private int fetchIndex_;
  private int fetchSize_;
  private int size_;
  private XsltContext context_;

  /**
   * This is not a public class; don't do any param verification
   */
  public LazySizeState(ModelWalker walker, XmlCursor first, XsltContext context) {
    walker_ = walker;
    context_ = context;
    cursor_ = first;
    setPosition(1);
  }

  /**
   * size_ 0 means not yet computed. The size is the position plus the nodes still unwalked, e.g.
   * position 2 with 4 left gives 6. The walker becomes EmptyWalker afterwards, so setNextNode
   * stops and setNextFetchedNode serves the rest.
   */
  public int getSize() {
    if (size_ == 0) {
      fetchedNodes_ = XNodeSetFactory.create(XNodeSet.ORDER_ORDERED);
      XmlCursor node = cursor_;
      // The cursor is saved so the current node is unchanged after fetching.
      node.pushPosition();
      while (walker_.gotoNextNode(node)) {
        fetchedNodes_.addNode(node);
      }
      fetchSize_ = fetchedNodes_.size();
      size_ = getPosition() + fetchSize_;
      node.popPosition();
      walker_ = EmptyWalker.INSTANCE;
    }
    return size_;
  }

  /**
   * Moves to the next walked node and increments the context position.
   */
  public boolean setNextNode() {
    if (walker_.gotoNextNode(cursor_)) {
      incPosition();
      return true;
    }
    return false;
  }

  /**
   * Serves the nodes fetched by getSize in order. fetchSize_ stays 0 until getSize runs, so before
   * that this returns false.
   */
  public boolean setNextFetchedNode() {
    if (fetchIndex_ < fetchSize_) {
      cursor_ = fetchedNodes_.getNode(fetchIndex_++);
      incPosition();
      return true;
    }
    return false;
  }
}
