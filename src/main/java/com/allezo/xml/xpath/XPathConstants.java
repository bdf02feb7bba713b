package com.allezo.xml.xpath;

/**
 * Constants used to interpret error data settings for XPath compiler failures.
 */

public class XPathConstants {
	/**
	 * STATUS_IDX and LINE_IDX match the two-slot array filled by compile and load: status first,
	 * then line.
	 */
	private native static int jConstant();
	/**
	 * This is the index that can be used to extract a status code from the
	 * error data.
	 */
	public static final int STATUS_IDX = 0;
	/**
	 * This is the index that can be used to extract a line number from the
	 * error data.
	 */
	public static final int LINE_IDX = 1;
}
