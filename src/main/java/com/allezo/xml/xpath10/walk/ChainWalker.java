/*
 * Composes two walkers like consecutive location steps: walker2 is run from each node walker1
 * reaches, and every node walker2 yields is returned. innerPos_ keeps walker1's current node so
 * the cursor can go back to it once walker2 is exhausted, so an instance serves one walk at a
 * time.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.xml.cursor.XmlCursor;

public class ChainWalker implements ModelWalker {

  public ChainWalker(ModelWalker walker1, ModelWalker walker2) {
    walker1_ = walker1;
    walker2_ = walker2;
  }

  public boolean gotoFirstNode(XmlCursor node) {
    XmlCursor.Position outerPos = node.getPosition();
    if (walker1_.gotoFirstNode(node)) {
      do {
        innerPos_ = node.getPosition();
        if (walker2_.gotoFirstNode(node)) {
          return true;
        }
        // A failed walker2 may have moved the cursor, so walker1 resumes from its own saved node.
        node.setPosition(innerPos_);
      } while (walker1_.gotoNextNode(node));
    }
    node.setPosition(outerPos);
    return false;
  }

  public boolean gotoNextNode(XmlCursor node) {
    if (walker2_.gotoNextNode(node)) {
      return true;
    }
    XmlCursor.Position lastPos = node.getPosition();
    node.setPosition(innerPos_);
    while (walker1_.gotoNextNode(node)) {
      innerPos_ = node.getPosition();
      if (walker2_.gotoFirstNode(node)) {
        return true;
      }
      node.setPosition(innerPos_);
    }
    // After exhaustion the cursor is put back on the last node that was yielded.
    node.setPosition(lastPos);
    return false;
  }
  
  private ModelWalker walker1_;
  private ModelWalker walker2_;
  private XmlCursor.Position innerPos_;
}
