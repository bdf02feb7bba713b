/*
 * Processing instruction node: the target serves as its name and the data as its value. When a
 * QName is asked for, one is fetched for the target from the root's name pool. Copies are fresh
 * nodes with the same target and data.
 */
package com.allezo.xml.model.build.normal;

import com.allezo.xml.NodeType;
import com.allezo.xml.model.NodeVisitor;
import com.allezo.xml.name.QName;

final class PiNode extends TreeNode {
  public PiNode(final String target, final String data) {
    target_ = target;
    data_   = data;
  }

  public int getType() {
    return NodeType.PROCESSING_INSTRUCTION;
  }

  public String getName() {
    return target_;
  }

  public QName getQName() {
    return getRoot().getNodeNamePool().getName(null, target_, null);
  }

  public String getValue() {
    return data_;
  }

  NormalNode createCopy() {
    return new PiNode(target_, data_);
  }

  public void accept(final NodeVisitor visitor) {
    visitor.processingInstruction(this);
  }
  
  public String toString() {
    return toString(target_+'='+data_);
  }
  
  private String target_, data_;
}
