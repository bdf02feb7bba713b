/*
 * Never finds a node and never moves the cursor; ModelIterator switches to INSTANCE once a walk
 * has ended.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

public class EmptyWalker implements ModelWalker {

  public boolean gotoFirstNode(XmlCursor startNode) {
    return false;
  }

  public boolean gotoNextNode(XmlCursor lastNode) {
    return false;
  }

  public final static ModelWalker INSTANCE = new EmptyWalker();
}
