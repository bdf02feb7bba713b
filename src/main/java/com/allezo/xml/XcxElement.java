package com.allezo.xml;

import com.allezo.xml.tokenizer.XMLTokens;

/**
 * Properties and methods of an element node of a tokenized (non-redacted)
 * VxA XML document.
 */
public class XcxElement extends XcxNode implements Element {
    /**
     * Create a Tokenized XC4C Element Node.  This consists of an XMLTokens
     * array, which is produced by tokenizing an XMLDocument, and a token
     * position within that array.
     *
     * @param xmlTokens the tokens of the document
     * @param tokenIndex the element's position within the tokens
     */
    public XcxElement (XMLTokens xmlTokens, int tokenIndex) {
			// All decoding happens in XcxNode, and the type comes from the token's ID.
			// Constructing an XcxElement therefore does not by itself make getNodeType return
			// ELEMENT_NODE.
			super(xmlTokens,tokenIndex);
    }
}
