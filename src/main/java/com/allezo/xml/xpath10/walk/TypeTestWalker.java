/*
 * Filters another walker to the nodes whose getNodeType equals type_, advancing the inner walker
 * until a match or exhaustion. For example, TypeTestWalker(org.w3c.dom.Node.TEXT_NODE,
 * ChildWalker.INSTANCE) yields only text children.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

public class TypeTestWalker implements ModelWalker {

  public TypeTestWalker(int type, ModelWalker walker) {
    walker_ = walker;
    type_ = type;
  }
  
  public boolean gotoFirstNode(XmlCursor node) {
    if (!walker_.gotoFirstNode(node)) {
      return false;
    }
    if (node.getNodeType() == type_) {
      return true;
    }
    return gotoNextNode(node);
  }

  public boolean gotoNextNode(XmlCursor node) {
    while (walker_.gotoNextNode(node)) {
      if (node.getNodeType() == type_) {
        return true;
      }
    }
    return false;
  }
  
  private int type_;
  private ModelWalker walker_;
}
