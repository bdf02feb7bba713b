package com.allezo.tokenizer;

/**
 * Defines the set of character encodings supported by the
 * Tokenizer. 
 */
public class CharacterEncoding {
	
	public final static int UNKNOWN_ENCODING	= 0;
	public final static int ASCII 			= 1;
	public final static int UTF_8 			= 2;
	public final static int UTF_16LE 		= 3; // little-endian
	public final static int UTF_16BE		= 4; // big-endian
	public final static int ISO_8859_1		= 5;
	public final static int UCS_4BE			= 6; // big-endian
	public final static int UCS_4LE			= 7; // little-endian
	
	public final static String ASCII_STR 		= "ASCII";
	public final static String US_ASCII_STR		= "US-ASCII";	
	public final static String UTF_8_STR 		= "UTF-8";
	public final static String UTF_16_STR		= "UTF-16";
	public final static String UTF_16LE_STR		= "UTF-16LE";
	public final static String UTF_16BE_STR		= "UTF-16BE";
	public final static String ISO_8859_1_STR	= "ISO-8859-1";
	public final static String UNKNOWN_ENCODING_STR = "Unknown Encoding";
	
	/**
	 * Get the integer character encoding based on the string representation.
	 * @param  charEncoding String representation of the character encoding.
	 * @return integer representation of the character encoding
	 */
	public static int getEncoding(String charEncoding) {
		// Case is ignored, and a null argument throws NullPointerException. Any other name maps to
		// UNKNOWN_ENCODING, including plain UTF-16, which has a constant here.
		if (charEncoding.equalsIgnoreCase(ASCII_STR)
				|| charEncoding.equalsIgnoreCase(US_ASCII_STR)) {
			return ASCII;
		} else if (charEncoding.equalsIgnoreCase(UTF_16LE_STR)) {
			return UTF_16LE;
		} else if (charEncoding.equalsIgnoreCase(UTF_16BE_STR)) {
			return UTF_16BE;
		} else if (charEncoding.equalsIgnoreCase(ISO_8859_1_STR)) {
			return ISO_8859_1;
		} else if (charEncoding.equalsIgnoreCase(UTF_8_STR)) {
			return UTF_8;			
		}
		return UNKNOWN_ENCODING;
	}

	/**
	 * Get the string representation of the character encoding based on the 
	 * integer value.
	 * @param  charEncoding integer representation of the character encoding
	 * @return String representation of the character encoding.
	 */	
	public static String getEncodingStr(int charEncoding) {
		// There is no round trip for every value. US-ASCII comes back as ASCII_STR, and UCS_4BE,
		// UCS_4LE and UNKNOWN_ENCODING all give UNKNOWN_ENCODING_STR.
		switch (charEncoding) {
		case ASCII: return ASCII_STR;
		case UTF_8:	return UTF_8_STR;
		case UTF_16LE: return UTF_16LE_STR;
		case UTF_16BE: return UTF_16BE_STR;
		case ISO_8859_1: return ISO_8859_1_STR;
		default: return UNKNOWN_ENCODING_STR;
		}
	}	
}
