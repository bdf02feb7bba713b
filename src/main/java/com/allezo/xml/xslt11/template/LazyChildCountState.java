package com.allezo.xml.xslt11.template;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xslt11.XsltContext;

/**
 * This is a memory considerate state that doesn't count the number of child
 * nodes until it is asked to do so, at which time it calculates the size
 * and saves that to speed up all subsequent queries.
 */

final class LazyChildCountState extends XPathContext.State {
  private XsltContext context_;

  /**
   * This class is not public so don't do any param verification
   */
  public LazyChildCountState(XmlCursor firstChild, XsltContext context) {
    cursor_ = firstChild;
    context_ = context;
    setPosition(1);
  }

  /**
   * A size of 0 means not yet counted. The count is the current position plus the following
   * siblings, e.g. position 3 with 2 more gives 5. The cursor is restored afterwards so iteration
   * is unaffected.
   */
  public int getSize() {
    int size = super.getSize();
    if (size == 0) {
      size = getPosition();
      cursor_.pushPosition();
      while (cursor_.toNextSibling()) {
        size++;
      }
      cursor_.popPosition();
      setSize(size);
    }
    return size;
  }

  /**
   * Moves to the next sibling and increments the context position.
   */
  public boolean setNextNode() {
    if (cursor_.toNextSibling()) {
      incPosition();
      return true;
    }
    return false;
  }
}
