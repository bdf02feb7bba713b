/*
 * Steps the cursor through attributes; first and next both call toNextAttribute, and the stateless
 * singleton can serve any number of walks.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

public class AttributeWalker implements ModelWalker {

  private AttributeWalker() {
  }

  public boolean gotoFirstNode(XmlCursor node) {
    return node.toNextAttribute();
  }

  public boolean gotoNextNode(XmlCursor node) {
    return node.toNextAttribute();
  }

  public final static AttributeWalker INSTANCE = new AttributeWalker();
}
