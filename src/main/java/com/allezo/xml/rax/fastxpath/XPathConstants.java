/*
 * Slots of the status and error-line values in native error arrays.
 */
package com.allezo.xml.rax.fastxpath;

class XPathConstants
{
	public static final int STATUS_IDX = 0;
	public static final int LINE_IDX = 1;

	private static native int jConstant();

}
