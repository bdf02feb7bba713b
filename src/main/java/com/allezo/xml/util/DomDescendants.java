package com.allezo.xml.util;

import org.w3c.dom.Node;

/**
 * Iterates over the descendants of a DOM node in document order,
 * skipping document type nodes.
 */
public class DomDescendants {

  private Node node_;
  private Node startNode_;

  /**
   * Constructs for a start node. The iteration will only return descendants
   * of this node.
   * @param startNode the node to start iteration from
   */
  public DomDescendants(Node startNode) {
    start(startNode);
  }

  /**
   * Re-starts at the given start node.
   * @param startNode the node to re-start iteration from
   */
  public void start(Node startNode) {
    node_ = startNode;
    startNode_ = startNode;
  }

  /**
   * Get next node in iteration.
   * @return next node or null at end of iteration
   */
  public Node next() {

    Node ret = null;

    if (node_ != null) {

      // Try simple, most common case (descend)
      
      ret = node_.getFirstChild();

      // Couldn't descend

      if (ret == null) {

        // Find next sibling that is not start node on way up
        // trees

        while (ret == null && node_ != startNode_) {

	  // Try sibling

	  ret = node_.getNextSibling();

	  if (ret == null) {

	    // No sibling: try going up one level

	    node_ = node_.getParentNode();
          }
        }
      } 

      node_ = ret;

      // Doctype is skipped
      
      if (ret != null && ret.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
        ret = next();
      } 
    }
	return ret;
  }

  /**
   * Get next node in iteration and check type.
   * @return expected node
   * @throws IllegalStateException if node is null or of wrong type
   */
  public Node next(int type) throws IllegalStateException {

    Node node = next();
    if (node == null) {
      throw new IllegalStateException("end of document reached");
    }
    if (node.getNodeType() != type) {
      throw new IllegalStateException("next node '" + node +
        "' has wrong type");
    }
    return node;
  }

  /**
   * Checks and returns next element.
   */
  public Node nextElement() throws IllegalStateException {
    return next(Node.ELEMENT_NODE);
  }

  /**
   * Checks and returns next processing intruction.
   */
  public Node nextPi() throws IllegalStateException {
    return next(Node.PROCESSING_INSTRUCTION_NODE);
  }

  /**
   * Checks and returns next comment.
   */
  public Node nextComment() throws IllegalStateException {
    return next(Node.COMMENT_NODE);
  }

  /**
   * Checks and returns next text node.
   */
  public Node nextText() throws IllegalStateException {
    return next(Node.TEXT_NODE);
  }
  
}
