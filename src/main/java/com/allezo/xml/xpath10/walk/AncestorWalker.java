/*
 * Walks a node's ancestors through the cursor's own ancestor iterator, passing it the
 * include-start flag. gotoFirstNode must run first because it creates the iterator that
 * gotoNextNode advances, and the argument to gotoNextNode is not used.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

/**
 * Goes to all ancestor nodes starting at the current node.
 */
public class AncestorWalker implements ModelWalker {

  public AncestorWalker(boolean includeStartNode) {
    includeStartNode_ = includeStartNode;
  }
  
  public boolean gotoFirstNode(XmlCursor node) {
    iterator_ = node.getAncestors(includeStartNode_);
    return iterator_.next();
  }

  public boolean gotoNextNode(XmlCursor last) {
    return iterator_.next();
  }

  
  private boolean includeStartNode_;
  
  private XmlCursor start_;
  private int lastNodeId_;
  private XmlCursor.Iterator iterator_;
}
