package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

/**
 * Walks a nodeset of multiple child ModelWalkers.
 * The resulting nodeset is the concatenation of the child walkers' nodes,
 * i.e. duplicate nodes are preserved
 * and the result is not sorted in document ordering.
 *
 */
public class UnionWalker implements ModelWalker {

  private int currentWalker_;
  private ModelWalker[] walkers_;
  private XmlCursor.Position position_;

  public UnionWalker(ModelWalker[] walkers) {
    walkers_ = walkers;
  }

  public boolean gotoFirstNode(XmlCursor startNode) {
    position_ = startNode.getPosition();
    return gotoFirstNode(startNode, 0);
  }

  public boolean gotoNextNode(XmlCursor lastNode) {
    // Only valid after gotoFirstNode returned true; currentWalker_ is the walker that produced the
    // last node.
    if (walkers_[currentWalker_].gotoNextNode(lastNode)) {
      return true;
    }
    // Every child walker starts from the position given to gotoFirstNode, not from where the
    // previous walker ended.
    lastNode.setPosition(position_);
    return gotoFirstNode(lastNode, currentWalker_+1);
  }

  private boolean gotoFirstNode(XmlCursor startNode, int firstWalker) {
    // An empty array, or a start index equal to the array length, returns false.
    for (int i = firstWalker; i < walkers_.length; i++) {
      if (walkers_[i].gotoFirstNode(startNode)) {
         currentWalker_ = i;
         return true;
      }
    }
    return false;
  }

}
