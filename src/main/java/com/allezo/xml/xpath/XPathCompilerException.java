package com.allezo.xml.xpath;

import com.allezo.xml.XMLErrorCode;

/**
 * Defines an XPath Expression Compiler Exception. This exception can be thrown from
 * either an XPathLoader.load(...) or a XPathCompiler.compile(...) operation. If this exception
 * is thrown, the error array contains the error information. The first location in the array
 * contains the error code and the second location contains the line number.
 *
 */

public class XPathCompilerException extends Exception {
	/**
	 * The error array stored locally
	 */
	private int errorData[];
	
	/**
	 * Creates a new Exception class.  This constructor is used with a reference
	 * to an external error data array.
	 */
	public XPathCompilerException(int []errorData) {
		// Keeps the caller's array itself. It needs at least two slots, since the getters read
		// index 0 and 1.
		this.errorData = errorData;
	}
	
	/**
	 * Gets the compiler error code.
	 * @return compile error code.
	 */
	public int getCompilerErrorCode() {
		return errorData[0];
	}
	
	/**
	 * Gets the compiler error line.
	 * @return compile error line.
	 */
	public int getCompilerErrorLine() {
		return errorData[1];
	}
	
	/**
	 * Gets the compile error message.
	 * @return compile error message.
	 */
	public String getMessage() {
		// The message comes from the error code alone. The line number is not part of it.
		return XMLErrorCode.getMessage(errorData[0]);
	}
	
		
}
