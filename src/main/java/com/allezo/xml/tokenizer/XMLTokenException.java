package com.allezo.xml.tokenizer;

import com.allezo.tokenizer.TokenException;

/**
 * The <code>XMLTokenException</code> class defines XML-related
 * error codes for Java applications using the accelerator. See
 * the {@link com.allezo.tokenizer.TokenException TokenException}
 * for additional general information on sub-class exception processing.
 *
 */

public class XMLTokenException extends TokenException {
	/**
	 * XMLTokenException code: Invalid XML character.
	 */
	public static final int ERR_INVALID_XML_CHAR                   = 0x81;
	/**
	 * XMLTokenException code: Invalid XML name character.
	 */
	public static final int ERR_INAVLID_NAME_CHAR                  = 0x82;
	/**
	 * XMLTokenException code: Invalid XML name starting character.
	 */
	public static final int ERR_INVALID_NAME_START                 = 0x83;
	/**
	 * XMLTokenException code: Non-decimal digit in character reference.
	 */
	public static final int ERR_NON_DEC_DIGIT_IN_CHAR_REF          = 0x84;
	/**
	 * XMLTokenException code: Non-hexadecimal digit in character reference.
	 */
	public static final int ERR_NON_HEX_DIGIT_IN_CHAR_REF          = 0x85;
	/**
	 * XMLTokenException code: Invalid version character.
	 */
	public static final int ERR_INVALID_VERSION_CHAR               = 0x86;
	/**
	 * XMLTokenException code: Unexpected equal sign.
	 */
	public static final int ERR_UNEXPECTED_EQUAL_SIGN              = 0x87;
	/**
	 * XMLTokenException code: Missing equal sign.
	 */
	public static final int ERR_MISSING_EQUAL_SIGN                 = 0x88;
	/**
	 * XMLTokenException code: Unsupported character encoding.
	 */
	public static final int ERR_UNSUPPORTED_ENCODING               = 0x89;
	/**
	 * XMLTokenException code: Invalid value for <code>standalone</code>.
	 */
	public static final int ERR_INVALID_STANDALONE                 = 0x8A;
	/**
	 * XMLTokenException code: Invalid DTD name.
	 */
	public static final int ERR_INVALID_DTD_NAME                   = 0x8B;
	/**
	 * XMLTokenException code: Character data contains cdata end.
	 */
	public static final int ERR_CHAR_DATA_CONTAINS_CDATA_END       = 0x8C;
	/**
	 * XMLTokenException code: Invalid '&lt;' in attribute value.
	 */
	public static final int ERR_LT_IN_ATTR_VALUE                   = 0x8D;
	/**
	 * XMLTokenException code: 'xml' cannot be used as a processing instruction target.
	 */
	public static final int ERR_PI_TARGET_XML                      = 0x8E;
	/**
	 * XMLTokenException code: No root element.
	 */
	public static final int ERR_NO_ROOT_ELEMENT                    = 0x8F;
	/**
	 * XMLTokenException code: Extraneous data in the document epilog.
	 */
	public static final int ERR_SECOND_ROOT_ELEMENT                = 0x90;
	/**
	 * XMLTokenException code: Unmatched start tag or empty element tag.
	 */
	public static final int ERR_UNMATCHED_START_TAG                = 0x91;
	/**
	 * XMLTokenException code: No matching start for end tag.
	 */
	public static final int ERR_UNMATCHED_END_TAG                  = 0x92;
	/**
	 * XMLTokenException code: Invalid character in the document prolog.
	 */
	public static final int ERR_INVALID_MISC_SECTION               = 0x93;
	/**
	 * XMLTokenException code: Illegal use of an XML declaration.
	 */
	public static final int ERR_ILLEGAL_DECL_LOCATION              = 0x94;
	/**
	 * XMLTokenException code: Bad character encoding after BOM.
	 */
	public static final int ERR_BAD_ENCODING_AFTER_BOM             = 0x95;
	/**
	 * XMLTokenException code: Expecting a valid name.
	 */
	public static final int ERR_EXPECTED_NAME                      = 0x96;
	/**
	 * XMLTokenException code: Unexpected tag close character ('&gt;').
	 */
	public static final int ERR_UNEXPECTED_TAG_CLOSE               = 0x97;
	/**
	 * XMLTokenException code: Bad tag structure.
	 */
	public static final int ERR_BAD_TAG_STRUCTURE                  = 0x98;
	/**
	 * XMLTokenException code: Found question mark, expecting '&gt;'.
	 */
	public static final int ERR_QUESTION_MARK_IN_TAG               = 0x99;
	/**
	 * XMLTokenException code: Found '[', expecting '&gt;'.
	 */
	public static final int ERR_LSQB_IN_TAG                        = 0x9A;
	/**
	 * XMLTokenException code: Found single or double quote character (''' or '"'), expecting '&gt;'.
	 */
	public static final int ERR_QUOTE_IN_REF                       = 0x9B;
	/**
	 * XMLTokenException code: Unexpected end of document.
	 */
	public static final int ERR_UNEXPECTED_END_OF_DOC              = 0x9C;
	/**
	 * XMLTokenException code: XML Declaration missing question mark.
	 */
	public static final int ERR_XML_DECL_MISSING_QUESTION_MARK     = 0x9D;
	/**
	 * XMLTokenException code: No space before attribute name.
	 */
	public static final int ERR_NO_SPACE_BEFORE_ATTR_NAME          = 0x9E;
	/**
	 * XMLTokenException code: Bad comment format.
	 */
	public static final int ERR_BAD_COMMENT_FORMAT                 = 0x9F;
	/**
	 * XMLTokenException code: Illegal CDATA section location.
	 */
	public static final int ERR_ILLEGAL_CDATA_LOCATION             = 0xA0;

    /**
     * XMLTokenException code: Tokenizer encountered on unexpected token during
     * parsing.
     *
     * @see XMLToken
     */
    public static final int ERR_UNEXPECTED_TOKEN                   = 0xA1; // 161

	/**
	 * The arguments go unchanged to TokenException: error type, offset and length of the offending
	 * data, and the buffer length.
	 */
	public XMLTokenException(int theType, int theOffset, int theLength, int theBufferLength) {
		super(theType, theOffset, theLength, theBufferLength);
	}

	/**
	 * getClass() gives the runtime class, so a subclass reports its own name, not this one.
	 */
	public String getMessage() {
		return super.getMessage(getClass().getName());
	}

	/**
	 * Text for an error type that has no defined message. error is the field inherited from
	 * TokenException.
	 */
	protected String getUndefinedMsg() {
		return "XML Syntax Error: type=" + error;
	}

}
