/*
 * Turns a RaxDocument's character token list into model builder events: element starts and ends,
 * text, comments and processing instructions. parse(XmlSource) creates the document and validates
 * it when asked, then walks the tokens in one pass. For each start tag, scanAttributes registers
 * namespace declarations and records where each attribute begins, and addAttributes then rebuilds
 * each attribute's name and normalized value into elementInfo_. Text tokens accumulate in text_
 * until the next structural event flushes them. attrIndexes_ and attrValue_ are reused for every
 * start tag, so one instance serves one parse at a time.
 */
package com.allezo.xml.rax.model;

import com.allezo.util.IntVector;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.model.parse.ParseHandler;
import com.allezo.xml.name.QName;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.token.CharTokenList;
import com.allezo.xml.rax.token.XmlToken;

import org.xml.sax.EntityResolver;

public class RaxParseHandler extends ParseHandler {
	public void setValidating(boolean validating) {
		validating_ = validating;
	}
	
	public boolean isValidating() {
		return validating_;
	}
	
	public void setEntityResolver(EntityResolver entityResolver) {
		entityResolver_ = entityResolver;
	}
	
	public EntityResolver getEntityResolver() {
		return entityResolver_;
	}
	
	/**
	 * Returns the handler itself; no separate parser object exists here.
	 */
	public Object getParser() {
		return this;
	}

    /**
     * 分析 XmlSource 对象，发送消息给model builder.
     */
    protected void parse(XmlSource source) throws Exception {
    	RaxDocument document = null;
    	try {
	        document = RaxDocument.createDocument(source);
	        if (document == null) {
	        	throw new XmlParseException("don't know how to create a xml document from " + source);
	        }
	        if (validating_) {
	        	if (!document.validate()) {
		        	throw new XmlParseException("document is not valid");	        		
	        	}
	        }
	        // Runs only after the optional validation passes, so an invalid document emits no
	        // events at all.
	        parse(source.getUri(), document.getCharTokenList());
    	} finally {
    		// The document is released only when it was created here; when it is the very object
    		// held as the source's data, it stays with the caller.
    		if (document != null && document != source.getData()) {
    			document.release();
    		}
    	}
    }
    
    private void parse(String uri, CharTokenList tokenList) throws XmlParseException {
        int size = tokenList.size();
        char[] c = tokenList.getCharacters();
        // prefix carries a start tag's element prefix into the fall-through case and is reset to
        // "" after each element.
        String prefix = "";
        for (int i = 0; i < size; i++) {
            switch (tokenList.getTokenId(i)) {
                // Reads the prefix, steps to the local-part token that follows it, then falls
                // through to handle the element name.
                case XmlToken.START_TAG_ELEMENT_PREFIX:
                	prefix = tokenList.getTokenValue(i);
                	i++;
				case XmlToken.START_TAG_ELEMENT_LOCAL_PART:
					String localName = tokenList.getTokenValue(i);
					// scanAttributes runs before the namespace lookup so that xmlns declarations
					// on this same tag are already mapped when the element's own prefix is
					// resolved.
					int lastStartIndex = scanAttributes(tokenList, i + 1, size);
					flushTextNode();
					String namespaceUri = modelBuilder_.getNamespaceDecl().getNamespaceUri(prefix);
					elementInfo_.setName(getNodeName(namespaceUri, localName, prefix));
					int attrCount = attrIndexes_.size();
					if (attrCount > 0) {
						elementInfo_.ensureAttrCapacity(attrCount);
						addAttributes(tokenList, attrCount);
					}
					modelBuilder_.startElement(elementInfo_);
					pushStripWhitespace(elementInfo_.stripSpace);
					prefix = "";
					// Jumps to the START_TAG_END token so the loop resumes after it; for a
					// self-closing tag scanAttributes returned one less, so the
					// EMPTY_ELEMENT_TAG_END token is visited next and closes the element.
					i = lastStartIndex;
					break;
				case XmlToken.END_TAG:
                case XmlToken.EMPTY_ELEMENT_TAG_END:
                	flushTextNode();
                    popPreserveWhitespace();
                    modelBuilder_.endElement();
                    break;
				// A CR-flagged token marks the text as non-whitespace and falls through; its value
				// comes from getTokenValue, which turns CR LF and a lone CR into LF.
				case XmlToken.CHARACTER_DATA_CR:
					text_.isWhitespace = false;
				case XmlToken.CHARACTER_DATA_WSCR:
					text_.appendTested(tokenList.getTokenValue(i));
					break;
				// Plain character data is appended straight from the shared char array by offset
				// and length, without building a String.
				case XmlToken.CHARACTER_DATA:
					text_.isWhitespace = false;
				case XmlToken.CHARACTER_DATA_WS:
					text_.append(c, tokenList.getTokenOffset(i), tokenList.getTokenLength(i));
					break;
				case XmlToken.CDATA_SECTION:
					text_.appendTested(c, tokenList.getTokenOffset(i), tokenList.getTokenLength(i));
					break;
				case XmlToken.COMMENT:
					flushTextNode();
					modelBuilder_.addComment(tokenList.getTokenValue(i));
					break;
				// The PI data is read from the next token, which is then skipped. Zero-length data
				// comes back as null and is passed on as "".
				case XmlToken.PI_TARGET:
					flushTextNode();
					String target = tokenList.getTokenValue(i);
					String data = tokenList.getTokenValue(i + 1);
					modelBuilder_.addProcessingInstruction(target, data != null ? data : "");
					i++;
					break;
				// References arrive already resolved by getTokenValue; an unknown entity or a bad
				// char reference comes back as its original &...; text.
				case XmlToken.CHAR_REFERENCE:
				case XmlToken.ENTITY_REFERENCE:
					text_.appendTested(tokenList.getTokenValue(i));
					break;
            }
        }
    }
    
    /**
     * Returns the index of START_TAG_END, or the index just before EMPTY_ELEMENT_TAG_END so the
     * caller's loop visits that token next; throws if the list ends inside the tag.
     */
    private int scanAttributes(CharTokenList tokenList, int i, int size) throws XmlParseException {
    	attrIndexes_.removeAllElements();
    	String prefix = "";
		for (; i < size; i++) {
			switch (tokenList.getTokenId(i)) {
	        case XmlToken.START_TAG_END:
	        	return i;
	        // Records the prefix token as the attribute's start and skips the local part after it,
	        // so each attribute is recorded once; value tokens match no case and are passed over.
	        case XmlToken.START_TAG_ATTR_PREFIX:
	        	attrIndexes_.addElement(i);
	        	i++;
	        	break;
	        case XmlToken.START_TAG_ATTR_LOCAL_PART:
	        	attrIndexes_.addElement(i);
				break;
	        // A prefixed declaration saves its prefix and falls through; a default declaration
	        // keeps prefix ""; either way the URI is the value of the next token.
	        case XmlToken.START_TAG_NS_DECL_LOCAL_PART:
	        	prefix = tokenList.getTokenValue(i);
	        case XmlToken.START_TAG_DEFAULT_NS_DECL:
	        	String uri = tokenList.getTokenValue(i + 1);
	        	modelBuilder_.addNamespaceMapping(prefix, uri);
	        	prefix = "";
				break;
            case XmlToken.EMPTY_ELEMENT_TAG_END:
            	return i - 1;
			}
		}
		throw new XmlParseException("element not ended");
    }
    
    private void addAttributes(CharTokenList tokenList, int attrCount) {
    	for (int i = 0; i < attrCount; i++) {
    		attrValue_.setLength(0);
    		String prefix = "";
    		int attrIndex = attrIndexes_.elementAt(i);
    		// The recorded index points at the prefix token when there is one, so attrIndex is
    		// advanced past it to the local part.
    		if (tokenList.getTokenId(attrIndex) == XmlToken.START_TAG_ATTR_PREFIX) {
    			prefix = tokenList.getTokenValue(attrIndex++);
    		}
    		String localName = tokenList.getTokenValue(attrIndex);
    		// an unprefixed attribute has no namespace, whatever the default namespace is
    		String namespaceUri = prefix.length() == 0 ? null : modelBuilder_.getNamespaceDecl().getNamespaceUri(prefix);
    		QName attrName = getNodeName(namespaceUri, localName, prefix);
    		attrValue_.setLength(0);
    		boolean scan = true;
    		// Walks forward from the name token, joining value pieces until
    		// START_TAG_ATTR_VALUE_END; a value split into text, reference, text is concatenated
    		// in that order.
    		while (scan) {
    			attrIndex++;
    			switch (tokenList.getTokenId(attrIndex)) {
				case XmlToken.START_TAG_ATTR_VALUE_CR:
				case XmlToken.START_TAG_ATTR_VALUE:
					// attribute value normalization: CR LF, CR, LF and tab each give a space
					attrValue_.append(tokenList.getTokenValue(attrIndex).replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' '));
					break;
				case XmlToken.ENTITY_REFERENCE:
				case XmlToken.CHAR_REFERENCE:
					attrValue_.append(tokenList.getTokenValue(attrIndex));
					break;
				case XmlToken.START_TAG_ATTR_VALUE_END:
					scan = false;
					break;
				}
    		}
    		// Every attribute is reported with type CDATA.
    		elementInfo_.addAttribute(attrName, attrValue_.toString(), "CDATA");
    	}
    }
    
    /**
     * Always -1: the token walk keeps no line positions.
     */
    public int getLineNumber() {
    	return -1;
    }
    
    /**
     * Token indexes of each attribute's first token on the current start tag, refilled by
     * scanAttributes.
     */
    private IntVector attrIndexes_ = new IntVector();
    private boolean validating_;
    private EntityResolver entityResolver_;
    /**
     * Reused buffer that builds one attribute value at a time.
     */
    private StringBuffer attrValue_ = new StringBuffer();
}
