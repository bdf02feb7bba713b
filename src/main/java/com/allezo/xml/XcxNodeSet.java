package com.allezo.xml;

import com.allezo.xml.tokenizer.XMLTokens;

/**
 * An implementation of a simple XML NodeSet for use with the
 * XML4C2 API.
 */
public class XcxNodeSet implements NodeSet {
    private XMLTokens xmlTokens;
    /**
     * These are token indices into xmlTokens, not character offsets.
     */
    private int nodeOffsets[];
    private int nextNodeIndex;

    /**
     * Create a simple XML NodeSet from an array of offsets representing a collection
     * of nodes and an XMLTokens object which was used to produce these offsets.
     *
     * @param xmlTokens the XMLTokens object 
     * @param nodeOffsets the offsets with the XMLTokens collection of nodes
     */
    public XcxNodeSet(XMLTokens xmlTokens, int[] nodeOffsets) {
        this.xmlTokens = xmlTokens;
        this.nodeOffsets = nodeOffsets;
        nextNodeIndex = 0;
    }

    /**
     * Returns the next node from this node set.
     *
     * @return Node, null if there are none
     */
    public Node getNextNode () {
      // A null array behaves as an empty set.
      if (nodeOffsets==null || nextNodeIndex==nodeOffsets.length) {
          return null;
      }
      return new XcxNode(xmlTokens,nodeOffsets[nextNodeIndex++]);
    }

    /**
     * Returns the node from this node set for the given index.
     *
     * @param idx the index of the node within the set (base index of 0) 
     * @return Node the node at the specified index, null if the index is beyond the 
     * number of nodes in this node set.
     */
    public Node getNode (int idx) {
			if (nodeOffsets==null||idx>=nodeOffsets.length||idx<0) {
				return null;
			}
			// The cursor moves to idx + 1, so getNextNode continues after the node just returned.
			nextNodeIndex=idx+1;
			return new XcxNode(xmlTokens,nodeOffsets[idx]);
		}

    /**
     * Returns the total number of nodes in this node set.
     *
     * @return the total number of nodes in this node set.
     */
    public int getNodeCount () {
      if (nodeOffsets!=null)
        return nodeOffsets.length;
      return 0;
    }

    /**
     * Returns the first node from this node set.
     *
     * @return Node, null if there are none
     */
    public Node getFirstNode () {
        // Resetting the cursor lets the set be walked again; afterwards getNextNode returns index
        // 1.
        nextNodeIndex = 0;
        if (nodeOffsets!=null && nodeOffsets.length>0) {
            return new XcxNode(xmlTokens,nodeOffsets[nextNodeIndex++]);
        }
        return null;
    }
}
