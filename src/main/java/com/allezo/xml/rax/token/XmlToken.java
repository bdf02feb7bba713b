package com.allezo.xml.rax.token;

/**
 * Holds one token unpacked from an XmlTokenList buffer.
 */
public class XmlToken {
	/**
	 *****************************************************************************
	 * token ids: char data and markup
	 *****************************************************************************
	 */
	public static final short NULL_TOKEN_ID = 0;

	//XML declaration
	public static final short XML_DECL_VERSION = 20;
	/**
	 * Ids are not grouped by value, so test them by constant rather than by range.
	 */
	public static final short XML_DECL_NOT1P0_VERSION = 82;
	public static final short XML_DECL_ENCODING = 21;
	public static final short XML_DECL_STANDALONE = 22;

	//Document type declaration -- markup only
	public static final short DOC_TYPE_DECL_START = 23;
	public static final short DOC_TYPE_DECL_END = 27;

	//entities
	public static final short ENTITY_REFERENCE = 59;   //该ID既可以作为字符串或者标签的一部分，也可以作为XmlToken的ENTITY_REF的id
	
	//Start tag -- markup only
	public static final short START_TAG_ELEMENT_PREFIX = 1;
	public static final short START_TAG_ELEMENT_LOCAL_PART = 2;
	public static final short START_TAG_END = 3;

	//属性 -- markup only
	public static final short START_TAG_ATTR_PREFIX = 4;
	public static final short START_TAG_ATTR_LOCAL_PART = 5;
	public static final short START_TAG_ATTR_VALUE = 78;
	public static final short START_TAG_ATTR_VALUE_CR = 6;   //包含一个CR
	public static final short START_TAG_ATTR_VALUE_END = 7;
	
	//namespace declaration -- markup only
	public static final short START_TAG_NS_DECL_LOCAL_PART = 9;
	public static final short START_TAG_DEFAULT_NS_DECL = 10;
	public static final short START_TAG_NS_DECL_VALUE = 77;
	public static final short START_TAG_NS_DECL_VALUE_CR = 11;   //包含一个CR
	public static final short START_TAG_NS_DECL_VALUE_END = 12;

	//Empty element tag
	public static final short EMPTY_ELEMENT_TAG_END = 13;

	//End tag
	public static final short END_TAG = 14;

	//character data
	public static final short CHARACTER_DATA = 79;
	public static final short CHARACTER_DATA_WS = 80;
	public static final short CHARACTER_DATA_WSCR = 81;
	public static final short CHARACTER_DATA_CR = 15;  //包含一个CR
	public static final short COMMENT = 16;
	public static final short CDATA_SECTION = 17;
	public static final short PI_TARGET = 18;
	public static final short PI_DATA = 19;
	public static final short CHAR_REFERENCE = 75;   //char reference token id, 该ID既可以作为字符串，也可以作为标签的一部分

	public static final short SIZE_TOKEN = 76;

	// document states values
	public static final short DOC_STATUS = 125;

	public static final short XML_STAT1 = 126;
	public static final short XML_STAT2 = 127;

	/**
	 * A token takes 8 bytes, so INT_TOKEN_SIZE is 8 / 4 = 2 ints. The first int holds the id in
	 * bits 0-7 and the length in bits 8-31. The second int holds the offset. This limits ids to
	 * 0..255 and lengths to 16,777,215.
	 */
	public static final int TOKEN_SIZE = 8;
	public static final int INT_TOKEN_SIZE = TOKEN_SIZE / 4;

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	//data members
	
	/** for internal use only - don't messed with these fields */
	public short id_;
	public int startOffset_;   //在串中的偏移量
	public int length_;   //串的实际长度
	
	
	public void setValues(short id, int startOffset, int length) {
		id_ = id;
		startOffset_ = startOffset;
		length_ = length;
	}

	/** returns the unique Id for this token */
	public short getID() {
		return id_;
	}

	/** returns the character offsets of the String represented by this token in the characters buffer (may be a substring) */
	public int getStartOffset() {
		return startOffset_;
	}
	
	/** returns the end offset of the String represented by this token in the characters buffer */
	public int getEndOffset() {
		// The end is exclusive: offset 10 with length 5 gives 15.
		return startOffset_ + length_;
	}

	//根据getStartOffset()和getLength()方法返回的值，可以确定该token指定的串的真实长度
	public int getLength() {
		return length_;
	}
}
