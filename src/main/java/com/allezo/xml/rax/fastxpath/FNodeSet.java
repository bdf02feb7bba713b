package com.allezo.xml.rax.fastxpath;

import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.token.XmlTokenList;

/**
 * Instances of this class represent a collection of FNode
 * objects. FNodeSet is equivalent to a DOM NodeList.
 */
public class FNodeSet
{
    /**
     * Holds buffer indexes, not token indexes. The array passed in is kept as it is, not copied.
     */
    private int[] bufferIndexes_;
    private XmlTokenList tokenList_;
    private RaxDocument document_;
    
    FNodeSet(RaxDocument document, XmlTokenList tokenList, int[] bufferIndexes)
    {
       // A null array is rejected. An empty array gives a set of size 0.
       if (bufferIndexes == null)
            throw new IllegalArgumentException();
        document_ = document;
        tokenList_ = tokenList;
        bufferIndexes_ = bufferIndexes;
    }

    /**
     * Gets the total number of FNode objects in this FNodeSet
     *
     * @return number of FNode objects
     */
    public int size() {
        return bufferIndexes_.length;
    }

    /**
     * Gets the FNode object at the given index
     *
     * @param index indes into the node set
     * @return FNode at the specified index
     */
    public FNode getNode(int index) {
        if ((index < 0) || (index >= bufferIndexes_.length))
            throw new IllegalArgumentException("invalid index: " + index);
        // A new FNode is built on every call, so two calls for the same index give distinct
        // objects.
        return new FNode(document_, tokenList_, bufferIndexes_[index]);
    }
}
