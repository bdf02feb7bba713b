package com.allezo.xml.xpath10.object;

import com.allezo.xml.cursor.CursorComparator;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.model.ModelCursor;
import com.allezo.xml.model.Node;

/**
 * Base for node sets that are built incrementally. The default addNodes adds nodes one at a time
 * through addNode.
 */
public abstract class XMutableNodeSet extends XNodeSet {

  public abstract void addNode(XmlCursor node);

  public void addNode(Node node) {
    addNode(new ModelCursor(node));
  }

  public void addNodes(XNodeSet nodeSet) {
    int size = nodeSet.size();
    for (int i = 0; i < size; i++) {
      addNode(nodeSet.getNode(i));
    }
  }

  /**
   * Does nothing here. Subclasses that hold nodes override it.
   */
  public void sort() {
  }

  /**
   * Merges two sets into this one in document order, keeping a node found in both only once. Order
   * holds only if both inputs are already in document order.
   */
  public void merge(XNodeSet set1, XNodeSet set2) {

    // Check if one of the nodesets is empty
    if (set1.isEmpty()) {
      // With one input empty, the result is the other set together with its document id.
      addNodes(set2);

      // Take the set2's document as our own
      setDocId(set2.getDocId());
      return;
    } else if (set2.isEmpty()) {
      addNodes(set1);

      // Take set1's document as our own
      setDocId(set1.getDocId());
      return;
    }

    // Check which merge algorithm to use
    if (set1.getDocId() == set2.getDocId() && set1.getDocId() != 0) {
      mergeSingleDoc(set1, set2);
    } else {
      mergeMultiDoc(set1, set2);
    }
  }

  protected void mergeSingleDoc(XNodeSet set1, XNodeSet set2) {

    // Take documentId of the two merged nodeSets
    setDocId(set1.getDocId());

    int size1 = set1.size();
    int size2 = set2.size();
    int i1 = 0;
    int i2 = 0;

    XmlCursor node1 = null;
    XmlCursor node2 = null;
    int compare;
    while (i1 < size1 && i2 < size2) {

      // Fetch the next node of each set if needed
      if (node1 == null) {
        node1 = set1.getNode(i1);
      }
      if (node2 == null) {
        node2 = set2.getNode(i2);
      }

      // Add the node that is 'first' in document order, if they are equal it
      // matters not so we take node2
      compare = CursorComparator.compareCursors(node1, node2);
      // On a tie, node2 is added and both inputs advance, so a shared node appears once.
      if (compare < 0) {
        addNode(node1);
        node1 = null;
        i1++;
      } else {
        addNode(node2);
        node2 = null;
        i2++;

        // If the nodes were equal, then advance node1 as well
        if (compare == 0) {
          node1 = null;
          i1++;
        }
      }
    }

    // One of the nodesets is exhausted, add the rest of the other nodeset
    while (i1 < size1) {
      addNode(set1.getNode(i1++));
    }
    while (i2 < size2) {
      addNode(set2.getNode(i2++));
    }
  }

  protected void mergeMultiDoc(XNodeSet set1, XNodeSet set2) {

    // This node set now contains multiple documents
    setMultiDocId();

    int size1 = set1.size();
    int size2 = set2.size();
    int i1 = 0;
    int i2 = 0;

    XmlCursor node1 = null;
    XmlCursor node2 = null;
    int compare, docId1 = 0, docId2 = 0;
    while (i1 < size1 && i2 < size2) {

      // Fetch the next node of each set if needed
      if (node1 == null) {
        node1 = set1.getNode(i1);
        docId1 = node1.getDocumentId();
      }
      if (node2 == null) {
        node2 = set2.getNode(i2);
        docId2 = node2.getDocumentId();
      }

      // Add the node that is 'first' in document order, if they are equal it
      // matters not so we take node2
      compare = docId1 - docId2;
      if (docId1 == docId2) {
        compare = CursorComparator.compareCursors(node1, node2);
      }
      if (compare < 0) {
        addNode(node1);
        node1 = null;
        i1++;
      } else {
        addNode(node2);
        node2 = null;
        i2++;

        // If the nodes were equal, then advance node1 as well
        if (compare == 0) {
          node1 = null;
          i1++;
        }
      }
    }

    // One of the nodesets is exhausted, add the rest of the other nodeset
    while (i1 < size1) {
      addNode(set1.getNode(i1++));
    }
    while (i2 < size2) {
      addNode(set2.getNode(i2++));
    }
  }
}
