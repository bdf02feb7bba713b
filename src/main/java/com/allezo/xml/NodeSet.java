package com.allezo.xml;

/**
 * Interface for a set of simple XML nodes.
 */
public interface NodeSet {
    /**
     * Get the next node from the NodeSet
     *
     * @return the next node in the node set
     */
    public Node getNextNode ();

    /**
     * Get the total number of nodes in the NodeSet
     *
     * @return int the node count
     */
    public int getNodeCount ();

    /**
     * Get the first node from the NodeSet
     *
     * @return Node the first node in the node set
     */
    public Node getFirstNode ();

		/**
		 * Get the node at the specified index within the NodeSet
		 *
		 * @param idx the index of the node within the set (base index of 0) 
		 * @return Node the node identified by the specified index
		 */
    public Node getNode (int idx);
}
