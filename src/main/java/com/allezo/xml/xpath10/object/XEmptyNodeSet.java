/*
 * Shared node set that is always empty: size is zero, contains is false for any argument and
 * getNode throws.
 */
package com.allezo.xml.xpath10.object;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathException;

public class XEmptyNodeSet extends XNodeSet {

  public final static XEmptyNodeSet INSTANCE = new XEmptyNodeSet();

  private XEmptyNodeSet() {
  }

  /**
   * The set itself serves as its value.
   */
  public Object toValue() {
    return this;
  }

  public int size() {
    return 0;
  }

  public boolean isEmpty() {
    return true;
  }

  public XmlCursor getNode(int index) {
    throw new XPathException("nodeset is empty");
  }

  public boolean contains(XmlCursor node) {
    return false;
  }

  public boolean contains(String value) {
    return false;
  }
}
