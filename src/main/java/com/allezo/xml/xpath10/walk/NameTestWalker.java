/*
 * Filters another walker to the nodes for which hasNodeQName(nodeName_) holds; wrapping
 * ChildWalker.INSTANCE, for example, yields only the children with that name. When the first inner
 * node does not match, gotoFirstNode falls through to gotoNextNode, so both methods advance the
 * inner walker until a match or exhaustion.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;

public class NameTestWalker implements ModelWalker {

  public NameTestWalker(QName nodeName, ModelWalker walker) {
    nodeName_ = nodeName;
    walker_ = walker;
  }
  
  public boolean gotoFirstNode(XmlCursor node) {
    if (!walker_.gotoFirstNode(node)) {
      return false;
    }
    if (node.hasNodeQName(nodeName_)) {
      return true;
    }
    return gotoNextNode(node);
  }

  public boolean gotoNextNode(XmlCursor node) {
    while (walker_.gotoNextNode(node)) {
      if (node.hasNodeQName(nodeName_)) {
        return true;
      }
    }
    return false;
  }
  
  private QName nodeName_;
  private ModelWalker walker_;
}
