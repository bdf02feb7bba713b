/*
 * Visits children by toFirstChild(0) and then toNextSibling(0), passing 0 through to the cursor;
 * the instance holds no state, so INSTANCE can be shared.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

public class ChildElementWalker implements ModelWalker {

  private ChildElementWalker() {
  }

  public boolean gotoFirstNode(XmlCursor node) {
    return node.toFirstChild(0);
  }

  public boolean gotoNextNode(XmlCursor node) {
    return node.toNextSibling(0);
  }
  
  public final static ChildElementWalker INSTANCE = new ChildElementWalker();
}
