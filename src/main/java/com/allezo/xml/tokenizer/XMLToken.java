package com.allezo.xml.tokenizer;

/**
 * The <code>XMLToken</code> class represents XML tokens in the Java layer.
 * Methods in the {@link XMLTokens XMLTokens} family return XMLToken
 * objects, which you can query for attributes such as the token's ID code
 * and length to access information such as namespaces, tags, and character
 * content. The XMLToken class also provides useful constants such as
 * <code>TOKEN_SIZE</code> and <code>INT_TOKEN_SIZE</code> for manipulating
 * token buffers obtained with the {@link XMLTokens XMLTokens} family.
 *
 * <p>
 *
 * <b>See Also</b>
 * <ul>
 * <li>{@link com.allezo.xml.XMLDocument} Reference Pages for reference
 *     information on how to access document token buffers and tokens.
 * <li>{@link com.allezo.xml.tokenizer.XMLTokens} Reference Pages for
 *     reference information on how to access tokens within a buffer.
 * </ul>
 *
 */

public class XMLToken {

	/**
	 * NULL token ID code.
	 */
	public static final short NULL_TOKEN_ID =  0;


	/**
	 * This token (and the following characters up to NEXT word) indicates
	 * XML version value. Only 1.0 versions can currently be decoded.
	 */
	public static final short XML_DECL_VERSION = 20;

	/**
	 * This token (and the following characters up to NEXT word) indicates
	 * XML version value other than 1.0 (1.1 or higher), which can't be
	 * decoded by accelerator.
	 */
	public static final short XML_DECL_NOT1P0_VERSION = 82;

	/**
	 * This token (and the following characters up to NEXT word) indicates
	 * encoding attribute value.
	 */
	public static final short XML_DECL_ENCODING = 21;

	/**
	 * This token indicates standalone attribute value. Possible values are
	 * "yes", "no". These characters follow this token.
	 */
	public static final short XML_DECL_STANDALONE = 22;

	/**
	 * This token indicates a beginning of DTD. DTD element
	 * name followed by this token.
	 */
	public static final short DOC_TYPE_DECL_START = 23;

	/**
	 * This token indicates last token in DTD (">")
	 */
	public static final short DOC_TYPE_DECL_END = 27;

	/**
	 * This token indicates entity reference.
	 */
	public static final short ENTITY_REFERENCE = 59;

	/**
	 * This token indicates an element prefix of a start-tag. The element prefix
	 * characters follow this token.
	 */
	public static final short START_TAG_ELEMENT_PREFIX = 1;
	
	/**
	 * This token indicates the element local-part of a start-tag. The
	 * element local-part characters follow this token (and must be in
	 * the same tokenizer fragment).
	 */
	public static final short START_TAG_ELEMENT_LOCAL_PART = 2;
	
	/**
	 * This token indicates the end of a start-tag.
	 */
	public static final short START_TAG_END = 3;
	
	/**
	 * This token indicates an attribute prefix of a start-tag. The
	 * attribute prefix characters follow this token (and must be in
	 * the same tokenizer fragment). If an attribute does not have an
	 * attritube prefix, this token is not present and the
	 * attribute local-part follows this token.
	 */
	public static final short START_TAG_ATTR_PREFIX = 4;
	
	/**
	 * This token indicates an attribute local-part of a start-tag. The
	 * attribute local-part characters follow this token (and must be in
	 * the same tokenizer fragment). When a START_TAG_ATTR_PREFIX is not
	 * present, this token follows this token.
	 */
	public static final short START_TAG_ATTR_LOCAL_PART = 5;

	/**
	 * This token indicates an attribute value of a start-tag.
	 */
	public static final short START_TAG_ATTR_VALUE = 78;
	
	/**
	 * This token indicates that a fragment with a non-ending attribute
	 * value was found.
	 */
	public static final short START_TAG_ATTR_VALUE_CR = 6;
	
	/**
	 * This token indicates that a fragment's attribute has been found
	 * and ends here.
	 */
	public static final short START_TAG_ATTR_VALUE_END = 7;

	/**
	 * This token indicates the local-part of a namespace declaration
	 * in a start-tag.
	 */
	public static final short START_TAG_NS_DECL_LOCAL_PART = 9;
	
	/**
	 * This token indicates a default namespace declaration, which has
	 * no corresponding local-part. The namespace is mapped to the 
	 * ":" which is not printable.
	 */
	public static final short START_TAG_DEFAULT_NS_DECL = 10;

	/**
	 * This token indicates a namespace declaration value.
	 */
	public static final short START_TAG_NS_DECL_VALUE = 77;
	
	/**
	 * This token indicates that a non-terminated namespace value was
	 * found in the fragment.
	 */
	public static final short START_TAG_NS_DECL_VALUE_CR = 11;
	
	/**
	 * This token indicates that a terminated namespace value was
	 * found in the fragment.
	 */
	public static final short START_TAG_NS_DECL_VALUE_END = 12;
	
	/**
	 * This token indicates the end of an element start-tag, so
	 * in this case, the element also has no end-tag (e.g. <FRED/>
	 */
	public static final short EMPTY_ELEMENT_TAG_END = 13;
	
	/**
	 * This token indicates the end of an element.
	 */
	public static final short END_TAG = 14;
	
	/**
	 * This token indicates a character data section was found, 
	 * which is terminated by a START or END tag (or end of document) but
	 * does not contain ONLY white space characters. This token is followed
	 * the by the raw character data, which may be '<' or '&' escaped
	 * characters. Unmatched entity references are flagged as exceptions.
	 */
	public static final short CHARACTER_DATA = 79;
	
	/**
	 * This token indicates a character data section was found, 
	 * which is terminated by a START or END tag (or end of document) and
	 * contains ONLY white space characters. This token is followed
	 * the by the raw character data, which may be '<' or '&' escaped
	 * characters. Unmatched entity references are flagged as exceptions.
	 */
	public static final short CHARACTER_DATA_WS = 80;
	
	/**
	 * This token indicates a character data section was found, 
	 * which is terminated by another delimiter (i.e. '&' or '<')
	 * and contains ONLY white space characters. This token is followed
	 * the by the raw character data, which may be '<' or '&' escaped
	 * characters. Unmatched entity references are flagged as exceptions.
	 */
	public static final short CHARACTER_DATA_WSCR = 81;
	
	/**
	 * This token indicates a character data section was found, 
	 * which was a segment ending in another delimiter (i.e. '&' or '<')
	 */
	public static final short CHARACTER_DATA_CR = 15;
	
	/**
	 * This token indicates a comment was found.
	 */
	public static final short COMMENT = 16;
	
	/**
	 * This token indicates a CDATA-section was found. The cdata-section characters follow this token.
	 */
	public static final short CDATA_SECTION = 17;
	
	/**
	 * This token indicates the processing instruction target. The
	 * processing instruction target characters follow this token.
	 */
	public static final short PI_TARGET = 18;
	
	/**
	 * This token indicates the processing instruction data. The
	 * processing instruction data characters follow this token.
	 */
	public static final short PI_DATA = 19;
	
	/**
	 * This token indicates a character reference was present.
	 */
	public static final short CHAR_REFERENCE = 75;
	
	/**
	 * This token contains a size adjustment for a previous token that
	 * (the following byte-offset) of the input stream.
	 */
	public static final short SIZE_TOKEN = 76;

	/**
	 * This "pseudo" token indicates additional content following: 1: MiscBlock; 2: character data
	 * (word 0). In case of character data in word 0, there will be "byte offset" of character data
	 * following (word 1).
	 */
	public static final short DOC_STATUS = 125;

	/**
	 * This "pseudo" token indicates some significant conditions: no errors, no root element, matched
	 * root, incorrect nesting. First word of this token contains information:
	 * Bits 0-7: DOC_STATUS_NO_ERRORS = 1, DOC_STATUS_NO_ROOT_ELEMENT = 2,
	 * DOC_STATUS_MATCHED_ROOT_ELEMENT = 3, DOC_STATUS_INCORRECT_NESTING = 4
	 * Bit 8: DOCUMENT_HAS_DTD
	 * Bit 9: 1 if DTD within internal subset, 0 if another part of DTD is referenced.
	 */
	public static final short XML_STAT1 = 126;

	/**
	 * Copy of word of information provided by {@link #XML_STAT1 XML_STAT1} token.
	 */
	public static final short XML_STAT2 = 127;



	/** The <code>TOKEN_SIZE</code> value is the least number of bytes
	 * needed to define a token's length and the length of the token's data
	 * (e.g., 4 bytes for value of the token, and 4 bytes for the length
	 * of the token's data). Note that this size may have further expansion
	 * requirements related to tokens of tokens such as START_TAG_ATTR_PREFIX
	 * and START_TAG_ATTR_LOCAL_PART. An expansion requirement is indicated
	 * with a {@link com.allezo.xml.tokenizer.XMLToken#SIZE_TOKEN SIZE_TOKEN}.
	 * Note also that this token size is different from an integer-based size
	 * defined by {@link com.allezo.xml.tokenizer.XMLToken#INT_TOKEN_SIZE INT_TOKEN_SIZE}
	 * which does not include the length of the token's data.
	 * See {@link com.allezo.xml.XMLDocument#getNextTokenBuffer getNextTokenBuffer}
	 * for how token buffers are obtained.
	 *
	 * @see com.allezo.xml.tokenizer.XMLToken#SIZE_TOKEN
	 * @see com.allezo.xml.tokenizer.XMLToken#getID
	 * @see com.allezo.xml.tokenizer.XMLToken#getLength
	 * @see com.allezo.xml.tokenizer.XMLToken#getStartOffset
	 * @see com.allezo.xml.tokenizer.XMLToken#getEndOffset
	 */
	public final static int TOKEN_SIZE = 8;

	/** The <code>INT_TOKEN_SIZE</code> value defines the size of token
	 * not including the length of the token's data. A token size of
	 * <code>INT_TOKEN_SIZE</code> 2 describes a structure containing
	 * token information:
	 *
	 * <ul>
	 * <li>data length
	 * <li>token information
	 *  <ul>
	 *  <li>token data
	 *  <li>token ID
	 *  <li>token offset start
	 *  <li>optional multibyte length
	 *  <li>optional value length
     * </ul>
	 * </ul>
	 *
	 * @see com.allezo.xml.tokenizer.XMLToken#SIZE_TOKEN
	 * @see com.allezo.xml.tokenizer.XMLToken#getID
	 * @see com.allezo.xml.tokenizer.XMLToken#getLength
	 * @see com.allezo.xml.tokenizer.XMLToken#getStartOffset
	 * @see com.allezo.xml.tokenizer.XMLToken#getEndOffset
	 */
	public final static int INT_TOKEN_SIZE = 2;

	/** The <code>id</code> variable contains the XMLToken ID code.
	 * For a list of possible token types, see the {@link XMLToken
	 * constants} above.
	 *
	 * @see #getID
	 *
	 */
	public short id;

	/**	The <code>startOffset</code> variable contains the absolute start
	 * offset in bytes of the token in the document's buffer.
	 *
	 * @see #getStartOffset
	 * @see #getEndOffset
	 */
	public int startOffset;


	/** The <code>length</code> variable contains the length of the
	 * token.
	 *
	 * @see #getLength
	 */
	public int length;

	/** Sets the value of an XMLToken object from a raw two-int token:
	 * the low byte of the first int is the ID, its upper bits the length,
	 * and the second int is the start offset.
	 */
	public void setValue(int[] values)
	{
		// The low 8 bits of the first int are the ID, so IDs range from 0 to 255. For example,
		// 0x00000A02 gives ID 2.
		id = (short) (values[0] & 0xff);
		// The start offset is taken as is from the second int.
		startOffset = values[1];
		// The unsigned shift keeps the length non-negative, from 0 to 16777215 (24 bits). For
		// 0x00000A02 the length is 10.
		length = (values[0] >>> 8);
	}

	/** Gets the ID code for the token.
	 *
	 * @return The ID code for the token.
	 */
	public short getID()
	{
		// Compare against the ID constants of this class.
		return(id);
	}


	/** Gets the top offset of the token, with respect to the entire document buffer.
	 *
	 * @return The top offset of the token.
	 *
	 * @see #getEndOffset
	 */
	public int getStartOffset()
	{
		// Absolute byte offset in the document buffer, not an index into a token buffer.
		return(startOffset);
	}


	/** Gets the end offset of the token, i.e. the start offset plus the length.
	 *
	 * @return The end offset of the token.
	 *
	 * @see #getLength
	 */
	public int getEndOffset()
	{
		// Exclusive end: start 100 and length 10 give 110, the first byte after the token.
		return(startOffset + length);
	}


	/**	Gets the length of the token, in number of bytes. Use this method with
	 * {@link #getStartOffset getStartOffset} to interpret token data.
	 *
	 * @return Length of the token in number of bytes.
	 *
	 * @see #getStartOffset
	 * @see #getEndOffset
	 */
	public int getLength()
	{
		// Byte length as decoded from the upper 24 bits of the raw token.
		return(length);
	}
}
