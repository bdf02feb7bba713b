package com.allezo.xml;

import com.allezo.xml.tokenizer.XMLToken;
import com.allezo.xml.tokenizer.XMLTokens;

/**
 * Methods for obtaining properties and other nodes of a particular
 * node in a loaded XMLDocument's tokenized buffer.
 */
public class XcxNode implements Node {
    /**
     * This is package-visible, while the other state is private.
     */
    int tokenIndex;
    private XMLTokens xmlTokens;
		private short nodeType;
		private int tokenStartOffset;
		private int tokenEndOffset;
		/**
		 * The raw token ID is kept because 1 and 4 mark the prefixed forms and 2 and 5 the
		 * unprefixed ones, and every accessor branches on it.
		 */
		private short id;

    /**
     * The attributes of this element.
     */
    private NodeSet attributes = null;

    /**
     * Boolean indicating whether the attributes member has been populated.
     */
    private boolean attrSet = false;

    /**
     * Create an XcxNode object from an XMLTokens array, which is produced by tokenizing
     * an XCD XMLDocument, and a tokenIndex into that array.
     *
     * @param xmlTokens the tokens of the document
     * @param tokenIndex the node's position within the tokens
     */
    public XcxNode(XMLTokens xmlTokens, int tokenIndex) {
        this.xmlTokens = xmlTokens;
        this.tokenIndex = tokenIndex;
				// The token is read once. The type and character offsets are captured here and
				// never re-read.
				XMLToken token = xmlTokens.getToken(tokenIndex);
				id = token.getID();
				if (id == XMLToken.START_TAG_ELEMENT_PREFIX || id == XMLToken.START_TAG_ELEMENT_LOCAL_PART) {
					nodeType = ELEMENT_NODE;
				} else if (id == XMLToken.CHARACTER_DATA || id == XMLToken.CDATA_SECTION || id == XMLToken.CHARACTER_DATA_CR || id == XMLToken.CHARACTER_DATA_WS || id == XMLToken.CHARACTER_DATA_WSCR) {
					nodeType = TEXT_NODE;
				} else if (id == XMLToken.START_TAG_ATTR_LOCAL_PART || id == XMLToken.START_TAG_ATTR_PREFIX) {
					nodeType = ATTRIBUTE_NODE;
				} else {
					nodeType = UNSUPPORTED_NODE;
				}
				tokenStartOffset = token.getStartOffset();
				tokenEndOffset = token.getEndOffset();
    }

    /**
     * Get the node's type.
     *
     * @return short node type
     */
    public short getNodeType () {
        return nodeType;
    }

    /**
     * Get the node's "string value."
     *
     * <ul>
     * <li>for a text node, the text of the node.</li>
     * <li>for an element node, the concatenation of all text node
     * children, in document order.</li>
     * <li>for an attribute node, the attribute value</li>
     * </ul>
     *
     * @return String the node value
     */
    public String getStringValue () {
				if (nodeType==TEXT_NODE) {
					// The length is end minus start; a token spanning offsets 10 to 15 yields 5
					// characters.
					return xmlTokens.getDocument().getDocumentSubstring(tokenStartOffset,tokenEndOffset-tokenStartOffset,false);
				} else if (nodeType==ELEMENT_NODE) {
						// level counts open elements: ID 2 raises it, and 13 or 14 lowers it. The
						// loop stops when level returns to zero, so only this element's own
						// subtree is read. inTag is true from a name (2) to the end of its start
						// tag (3 or 13), where references belong to attribute values.
						int level = 0;
						boolean inTag = false;
						StringBuffer sb = new StringBuffer();
						XMLDocument doc = xmlTokens.getDocument();
						int[] iterCtx = xmlTokens.getIteratorContext(tokenIndex);
						// a prefixed element starts with its prefix token; skip it
						if (xmlTokens.getToken(tokenIndex).getID() == 1) {
								// After this skip, the first token read must be the ID 2 name so
								// level becomes 1. Otherwise level stays 0 and the loop ends after
								// one token.
								xmlTokens.getNextToken(iterCtx);
						}
						XMLToken next = null; 
						while ((next=xmlTokens.getNextToken(iterCtx))!=null) {
								switch (next.getID()) {
									case XMLToken.START_TAG_ELEMENT_LOCAL_PART :
										level++; 
										inTag = true;
										break;
									case XMLToken.START_TAG_END :
										inTag = false;
										break;
									case XMLToken.CHARACTER_DATA_CR :
									case XMLToken.CDATA_SECTION :
									case XMLToken.CHARACTER_DATA :
									case XMLToken.CHARACTER_DATA_WS :
									case XMLToken.CHARACTER_DATA_WSCR :
										int start = next.getStartOffset();
										int length = next.getEndOffset()-start;
										sb.append(doc.getDocumentSubstring(start, length, false));
										break;
									case XMLToken.EMPTY_ELEMENT_TAG_END :
									case XMLToken.END_TAG :
										inTag = false;
										level--;
										break;
									case XMLToken.ENTITY_REFERENCE :
										if (inTag) break;
										// include the leading character before the token
										start = next.getStartOffset()-1;
										// This also takes one character past the end. With start
										// 20 and end 25, it reads from 19 for 7 characters.
										length = next.getEndOffset()-start+1;
										sb.append(doc.getDocumentSubstring(start, length, false));
										break;
									case XMLToken.CHAR_REFERENCE :
										if (inTag) break;
										// include the two leading characters before the token
										start = next.getStartOffset()-2;
										// With start 20 and end 25, this reads from 18 for 8
										// characters: two before the token and one after it.
										length = next.getEndOffset()-start+1;
										sb.append(doc.getDocumentSubstring(start, length, false));
										break;
								}
								// This is checked after every token, so the closing token of this
								// element ends the walk.
								if (level==0) break;
						}
						return sb.toString();
				} else if (nodeType==ATTRIBUTE_NODE) {
						return getNodeValue();
				}
				return null;
    }

    /**
     * Get the node's value.
     *
     * <ul>
     * <li>for a text node, the string value of the node.</li>
     * <li>for an attribute node, the attribute value</li>
     * </ul>
     *
     * @return String the node value
     */
    public String getNodeValue () {
				if (nodeType == TEXT_NODE) {
					return xmlTokens.getDocument().getDocumentSubstring(tokenStartOffset,tokenEndOffset-tokenStartOffset,false);
				} else if (nodeType == ATTRIBUTE_NODE) {
						int ttIndex;
						// a prefixed attribute has two more tokens before its value
						if (id == XMLToken.START_TAG_ATTR_PREFIX) {
								// For an attribute at token 10, the value is at token 12, or at
								// token 14 when prefixed.
								ttIndex = tokenIndex + 4;
						} else {
								ttIndex = tokenIndex + 2;
						}
						// The value tokens up to the value end (7), references (59, 75) kept raw
						// with their '&', '&#' and ';' as in getStringValue.
						StringBuffer sb = new StringBuffer();
						int[] iterCtx = xmlTokens.getIteratorContext(ttIndex);
						XMLToken ttToken;
						while ((ttToken=xmlTokens.getNextToken(iterCtx))!=null && ttToken.getID() != 7) {
								int ref = ttToken.getID() == 59 ? 1 : ttToken.getID() == 75 ? 2 : 0;
								int offset = ttToken.getStartOffset()-ref;
								int end = ttToken.getEndOffset()+(ref > 0 ? 1 : 0);
								sb.append(xmlTokens.getDocument().getDocumentSubstring(offset,end-offset,false));
						}
						return sb.toString();
				}
				return null;
    }

    /**
     * Get the node's XML prefix.
     *
     * This method applies to element and attribute nodes.
     *
     * @return String the node prefix
     */
    public String getPrefix () {
	      String prefix=null;
	      // && binds tighter than ||, so this reads (element and ID 1) or (attribute and ID 4).
	      if (nodeType == ELEMENT_NODE && id == XMLToken.START_TAG_ELEMENT_PREFIX ||
						nodeType == ATTRIBUTE_NODE && id == XMLToken.START_TAG_ATTR_PREFIX) {
        prefix = xmlTokens.getDocument().getDocumentSubstring(tokenStartOffset,tokenEndOffset-tokenStartOffset);
				}
				return prefix;
    }

    /**
     * Get the node's Qualified Name.
     *
     * This method applies to element and attribute nodes.  It returns the
		 * Qualified Name of an element/attribute and null if the node is a namespace
		 * declaration.
     *
     * @return String A Qualified Name
     */
    public String getQName() {
			if (nodeType == ELEMENT_NODE || nodeType == ATTRIBUTE_NODE) {
        // The unprefixed name ID is 2 for elements and 5 for attributes; a node with that ID is
        // its own whole QName.
        int unqualifiedToken = nodeType == ELEMENT_NODE ? 2 : 5;
				if (id == unqualifiedToken) {
						return xmlTokens.getDocument().getDocumentSubstring(tokenStartOffset,tokenEndOffset-tokenStartOffset);
				} 
        // For a prefixed node, the QName spans from the prefix start to the end of the name token
        // two positions on, which takes in the colon. A prefix "ns" at 10 and a name "foo" ending
        // at 16 give "ns:foo", 6 characters.
        XMLToken next = xmlTokens.getToken(tokenIndex + 2);
        // If the token two positions on is missing or is not the expected name ID, the result is
        // null.
        if (next != null && next.getID() == unqualifiedToken) {
            int endpoint = next.getEndOffset();
            return xmlTokens.getDocument().getDocumentSubstring(tokenStartOffset,endpoint-tokenStartOffset);
        }
			} 
			return null;
    }

    /**
     * Get the node's local name.  The prefix is discarded.
     *
     * @return String The node's name
     */
    public String getLocalName () {
	      String name = null;
	      if (nodeType == ELEMENT_NODE) {
        	if (id == XMLToken.START_TAG_ELEMENT_PREFIX) {
            	// For a prefixed node, the local name is the token two positions after the prefix.
            	XMLToken ttToken = xmlTokens.getToken(tokenIndex+2); 
            	if (ttToken != null) {
                	int start = ttToken.getStartOffset();
                	name = xmlTokens.getDocument().getDocumentSubstring(start,ttToken.getEndOffset()-start);
            	}
        	} else {
         		name = xmlTokens.getDocument().getDocumentSubstring(tokenStartOffset,tokenEndOffset-tokenStartOffset);
        	}
					return name;
	      } else if (nodeType == ATTRIBUTE_NODE) {
						if (id == XMLToken.START_TAG_ATTR_PREFIX) {
								XMLToken ttToken = xmlTokens.getToken(tokenIndex+2); 
								if (ttToken != null) {
										int start = ttToken.getStartOffset();
										name = xmlTokens.getDocument().getDocumentSubstring(start,ttToken.getEndOffset()-start);
								}
						} else {
								name = xmlTokens.getDocument().getDocumentSubstring(tokenStartOffset,tokenEndOffset-tokenStartOffset);
						}
						return name;
				}
				return name;
		}

    /**
     * Get the node's attributes.
     *
     * This method applies to element nodes.  It returns the
     * attribute nodes as a NodeSet.
     *
     * @return NodeSet the node's attributes
     */
    public NodeSet getAttributeNodeSet () {
      int attrStart;
      int[] localArray =  null;
			int arrayPos = 0;
			if (nodeType == ELEMENT_NODE) {
        // The scan runs once. attrSet is set even when no attributes were found, so later calls
        // return the cached null.
        if (attrSet) {
            return attributes;
        }
        int arrayLength = 0;
        // Starting with 2 lets a leading ID 5 name count as the start of an attribute.
        int prevId = XMLToken.START_TAG_ELEMENT_LOCAL_PART;
        short ttID; 
        XMLToken ttToken;

        if (id == XMLToken.START_TAG_ELEMENT_PREFIX) {
            // This skips the element's own name tokens: four indices when prefixed, two when not.
            attrStart = tokenIndex+4;
        } else {
            attrStart = tokenIndex+2;
        }

        int[] iteratorContext = xmlTokens.getIteratorContext(attrStart); 
        while ((ttToken=xmlTokens.getNextToken(iteratorContext))!=null) {
            ttID = ttToken.getID(); 
            // ID 3 or 13 ends the attribute region.
            if (ttID == XMLToken.START_TAG_END || ttID == XMLToken.EMPTY_ELEMENT_TAG_END) {
              break;
            }
            // an attribute starts with a prefix token, or with a name token not preceded by a prefix
            if ((ttID == XMLToken.START_TAG_ATTR_LOCAL_PART && 
									prevId != XMLToken.START_TAG_ATTR_PREFIX) ||
                (ttID == XMLToken.START_TAG_ATTR_PREFIX)) {
              // arrayLength stays one below localArray.length, so growth runs while one slot is
              // still free. The first array holds 5 slots, and the next grows to 10.
              if (arrayPos==arrayLength) {
                  if (localArray==null) {
                      localArray = new int[5];
                      arrayLength = 4;
                  } else {
                      arrayLength += 5;
                      int retArray[] =  new int[arrayLength+1];
                      System.arraycopy(localArray,0,retArray,0,arrayPos);
                      localArray = retArray;
                  }
              }
              localArray[arrayPos++] = attrStart;
            }
            // attrStart advances two indices per token read, so the recorded values are token
            // indices that XcxNodeSet can open.
            attrStart += 2;
            prevId = ttID;
        }
        attrSet = true;
				// With no attributes the result is null, not an empty set.
				if (arrayPos == 0) {
					return null;
				} else if (arrayPos==localArray.length) {
            attributes = new XcxNodeSet(xmlTokens,localArray);
        } else {
            // The array is trimmed to the exact count, so getNodeCount equals the number of
            // attributes.
            int retArray[] =  new int[arrayPos];
            System.arraycopy(localArray,0,retArray,0,arrayPos);
            attributes = new XcxNodeSet(xmlTokens,retArray);
        }
				return attributes;
      }
      return null;
    }

    /**
     * Get an attribute value based on its qualified name (QName).
     *
     * @param name the qualified name of the attribute
     * @return String the attribute value, null if does not exist
     */
    public String getAttribute (String name) {
				if (nodeType==ELEMENT_NODE) {
						if (attrSet == false) {
								getAttributeNodeSet();
						}
						if (attributes == null)
								return null;
						// This walks the same cached set that getAttributeNodeSet returns and
						// resets its cursor, which disturbs any walk a caller has in progress on
						// it.
						Node attr = attributes.getFirstNode();
						while (attr != null) {
								String qName = attr.getQName(); 
								// The match is an exact string match on the QName. "ns:foo" does
								// not match "foo", and prefixes are not resolved to namespaces.
								if (qName.equals(name)) {
										return attr.getNodeValue();
								}
								attr = attributes.getNextNode();
						}
				}
				return null;
    }

		/**
		 * Get the node's position within the document.
		 *
		 * @return int token index
		 */
		public int getTokenIndex() {
			return tokenIndex;
		}
}
