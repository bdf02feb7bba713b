/*
 * Steps the cursor through namespace nodes; first and next both call toNextNamespace, and the
 * singleton holds no state.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

public class NamespaceWalker implements ModelWalker {

  private NamespaceWalker() {
  }

  public boolean gotoFirstNode(XmlCursor node) {
    return node.toNextNamespace();
  }

  public boolean gotoNextNode(XmlCursor node) {
    return node.toNextNamespace();
  }

  public final static NamespaceWalker INSTANCE = new NamespaceWalker();
}
