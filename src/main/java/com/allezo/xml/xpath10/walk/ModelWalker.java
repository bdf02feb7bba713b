package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

/**
 * Provides an iteration interface for walking over a
 * model. The interface can be used as an iterator in
 * XPath tests or in axis implementation.
 */
public interface ModelWalker {
  /**
   * Moves the XmlCursor to the first node that matches the implementation, starting at startnode.
   * @return true if successful, false if no node left that matches
   */
  boolean gotoFirstNode(XmlCursor startNode);
  
  /**
   * Moves the XmlCursor to the next node that matches the implementation.
   * @return true if successful, false if no node left that matches
   */
  boolean gotoNextNode(XmlCursor lastNode);
}
