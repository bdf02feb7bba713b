/*
 * Turns a walker into a single next() loop over a shared cursor. The first call uses gotoFirstNode
 * and later calls use gotoNextNode. After the first false, the walker is replaced by EmptyWalker,
 * so further calls return false without moving the cursor.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

public class ModelIterator {
  
  public ModelIterator(ModelWalker walker, XmlCursor cursor) {
    walker_ = walker;
    cursor_ = cursor;
  }
  
  public boolean next() {
    boolean r;
    if (firstCalled_) {
      r = walker_.gotoNextNode(cursor_);
    } else {
      r = walker_.gotoFirstNode(cursor_);
      firstCalled_ = true;
    }
    if (!r) {
      walker_ = EmptyWalker.INSTANCE;
    }
    return r;
  }

  public XmlCursor getCursor() {
    return cursor_;
  }
  
  private XmlCursor cursor_;
  private ModelWalker walker_;
  private boolean firstCalled_;
}
