package com.allezo.xml.rax;

/**
 * Contains statistical data about an XML document.
 *
 */
public class RaxStatistics {
	/**
	 * All values are fixed at construction and there are no setters; only the hash array can
	 * change afterwards, through the reference getMarkupHash hands out.
	 */
	private int elementCount_;
	private int attributeCount_;
	private int namespaceDeclCount_;
	private int defaultNamespaceDeclCount_;
	private int maxElementDepth_;
	private int maxAttributePerElement_;
	private int maxNsDeclPerElement_;
	private int elementsWithAttributeCount_;
	private int elementsWithNsDeclCount_;
	private int entityRefCount_;
	private int textNodeCount_;
	private int charRefCount_;
	private boolean hasCarriageReturns_;
	private boolean hasEntityDeclarations_;
	private boolean hasComments_;
	private boolean hasPi_;
	/**
	 * Stored as passed, not copied, so the constructor's caller and every caller of getMarkupHash
	 * share this one array.
	 */
	private byte[] markupHash_;

	/* This is package scope, not public. */
	RaxStatistics(
		int elementCnt,
		int attrCnt,
		int nsCnt,
		int defaultNsCnt,
		int maxElementDepth,
		int maxAttrPerElement,
		int maxNsDeclPerElement,
		int elementsWithAttrCnt,
		int elementsWithNsCnt,
		int entityRefCnt,
		int textNodeCnt,
		int charRefCnt,
		boolean hasCR,
		boolean hasEd,
		boolean hasCmnt,
		boolean hasPi,
		byte[] markupHash)
	{
		// Arguments are positional and nearly all int, so a swapped pair at the call site still
		// compiles; keep the order aligned with the field list.
		elementCount_ = elementCnt;
		attributeCount_ = attrCnt;
		namespaceDeclCount_ = nsCnt;
		defaultNamespaceDeclCount_ = defaultNsCnt;
		maxElementDepth_ = maxElementDepth;
		maxAttributePerElement_ = maxAttrPerElement;
		maxNsDeclPerElement_ = maxNsDeclPerElement;
		elementsWithAttributeCount_ = elementsWithAttrCnt;
		elementsWithNsDeclCount_ = elementsWithNsCnt;
		entityRefCount_ = entityRefCnt;
		textNodeCount_ = textNodeCnt;
		charRefCount_ = charRefCnt;
		hasCarriageReturns_ = hasCR;
		hasEntityDeclarations_ = hasEd;
		hasComments_ = hasCmnt;
		hasPi_ = hasPi;
		markupHash_ = markupHash;
	}

	/**
	 * Return the number of attributes in this document.
	 * 
	 * @return the number of attributes
	 */
	public int getAttributeCount() { return attributeCount_; }

	/**
	 * Return the number of character references in this document.
	 * 
	 * @return the number of character references
	 */
	public int getCharRefCount() { return charRefCount_; }

	/**
	 * Return the number of default namespace declarations in this document.
	 * 
	 * @return the number of default namespace declarations 
	 */
	public int getDefaultNamespaceDeclCount() { return defaultNamespaceDeclCount_; }

	/**
	 * Return the number of elements in this document.
	 * 
	 * @return the number of elements
	 */
	public int getElementCount() { return elementCount_; }

	/**
	 * Return the number of elements with attributes in this document.
	 * 
	 * @return the number of elements with attributes
	 */
	public int getElementsWithAttributeCount() { return elementsWithAttributeCount_; }

	/**
	 * Return the number of elements with namespace declarations in this document.
	 * 
	 * @return the number of elements with namespace declarations
	 */
	public int getElementsWithNsDeclCount() { return elementsWithNsDeclCount_; }

	/**
	 * Return the number of entity references in this document.
	 * 
	 * @return the number of entity references
	 */
	public int getEntityRefCount() { return entityRefCount_; }

	/**
	 * Return the maximum count of attributes for any element in this document.
	 * 
	 * @return the maximum count of attributes
	 */
	public int getMaxAttributePerElement() { return maxAttributePerElement_; }

	/**
	 * Return maximum depth of any element in this document.
	 * 
	 * @return the maximum element depth
	 */
	public int getMaxElementDepth() { return maxElementDepth_; }

	/**
	 * Return the maximum namespace declarations count for any element in this document.
	 * 
	 * @return the maximum namespace declarations count
	 */
	public int getMaxNsDeclPerElement() { return maxNsDeclPerElement_; }

	/**
	 * Return the namespace declarations count for this document.
	 * 
	 * @return the namespace declarations count
	 */
	public int getNamespaceDeclCount() { return namespaceDeclCount_; }

	/**
	 * Return the text node count for this document.
	 * 
	 * @return the text node count
	 */
	public int getTextNodeCount() { return textNodeCount_; }

	/**
	 * Return an array of bytes representing the generated markup hash
	 * of this document.
	 * 
	 * @return the generated Hash
	 */
	public byte[] getMarkupHash() { return markupHash_; }

	/**
	 * Returns a hex String representation of the generated markup hash
	 * of this document.
     *
	 * @return the generated Hash
	 */
	public String getMarkupHashString()
	{
		StringBuffer s = new StringBuffer();
		int i;

		// An empty hash gives an empty string.
		for (i = 0; i < markupHash_.length; i++)
		{
			// Each signed byte is masked to its unsigned value before hex conversion, so 0 gives
			// "00", 127 gives "7f" and -128 gives "80".
			String h = Integer.toHexString(markupHash_[i] & 0xff);
			// toHexString drops leading zeros, so a value below 16 is padded to two digits; for
			// example, 5 becomes "05".
			if (h.length() == 1)
			{
				s.append('0');
			}
			s.append(h);
		}
		return s.toString();
	}

	/** 
	 * Returns whether this document had comments.
	 * 
	 * @return true if the document had comments
	 */
	public boolean hasComments() { return hasComments_; }

	/** 
	 * Returns whether this document had carriage returns.
	 * 
	 * @return true if the document had carriage returns
	 */
	public boolean hasCarriageReturns() { return hasCarriageReturns_; }

	/**
	 * Returns whether this document contained entity declarations.
	 * 
	 * @return true if the document had entity declarations
	 */
	public boolean hasEntityDeclarations() { return hasEntityDeclarations_; }

	/**
	 * Returns whether the document contained processing instructions.
	 * 
	 * @return true if the document contained processing instructions
	 */
	public boolean hasProcessingInstructions() { return hasPi_; }
}
