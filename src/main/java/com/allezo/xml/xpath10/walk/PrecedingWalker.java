/*
 * Yields the nodes before the start node in document order, leaving out its ancestors. It runs the
 * inherited subtree walk from the root and returns only nodes whose serial id is below the next
 * ancestor on the path down; a text start node yields none.
 */
package com.allezo.xml.xpath10.walk;

import com.allezo.util.IntVector;
import com.allezo.xml.cursor.XmlCursor;

/**
 * Iterates over the preceding nodes of a node in document order.
 */
public class PrecedingWalker extends DescendantsWalker {

  public PrecedingWalker() {
    super(false);
  }
  
  public boolean gotoFirstNode(XmlCursor node) {
    if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
      return false;
    }

    // Climbs to the root, storing the start node's id and every ancestor id except the root's,
    // deepest first, and leaves the cursor on the root. For start S under P under root R, the list
    // is [S, P].
    ancestors_.removeAllElements();
    int id = node.getNodeSerialId();
    while (node.toParent()) {
      ancestors_.addElement(id);
      id = node.getNodeSerialId();
    }
    if (ancestors_.size() == 0) {
      // the root has no preceding nodes
      return false;
    }
    level_ = ancestors_.size() - 1;
    ancestorId_ = ancestors_.elementAt(level_);
    
    return gotoNextNode(node);
  }

  public boolean gotoNextNode(XmlCursor node) {
    while (super.gotoNextNode(node)) {
      // Relies on serial ids growing in document order. The first node not below ancestorId_ is
      // that ancestor itself, which is skipped, and the next deeper id becomes the bound; reaching
      // the start node at level 0 ends the walk.
      if (node.getNodeSerialId() < ancestorId_) {
        return true;
      }
      if (level_ == 0) {
        // no more ancestors
        return false;
      }
      ancestorId_ = ancestors_.elementAt(--level_);
    }
    return false;
  }
  
  private int level_;
  private int ancestorId_;
  private IntVector ancestors_ = new IntVector(5, 5);
}
