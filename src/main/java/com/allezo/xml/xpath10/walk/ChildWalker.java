/*
 * Visits the cursor's children in order, first child then each next sibling; the instance holds no
 * state, so INSTANCE is shared.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

public class ChildWalker implements ModelWalker {

  private ChildWalker() {
  }

  public boolean gotoFirstNode(XmlCursor node) {
    return node.toFirstChild();
  }

  public boolean gotoNextNode(XmlCursor node) {
    return node.toNextSibling();
  }
  
  public final static ChildWalker INSTANCE = new ChildWalker();
}
