package com.allezo.xml.xpath;

import com.allezo.xml.XMLErrorCode;

/**
 *
 * This exception may be thrown when loading or unloading XPath expressions.
 *
 */

public class XPathLoaderException extends Exception {
	/**
	 * 'Exception' status code.
	 */
	private int status;
	
	/**
	 * Creates a new Exception class.
	 */
	public XPathLoaderException(int status) {
		this.status = status;
	}
	/**
	 * Creates a new Exception class.
	 */
	public XPathLoaderException(int []data) {
		// Only slot 0 is read. A line number in slot 1 is lost, and the array must not be empty.
		this.status = data[0];
	}	
	/**
	 * Gets the exception status code.
	 * 
	 * @return exception status code.
	 */
	public int getStatus() {
		return status;
	}
	
	
	/**
	 * Returns a message describing exception status.
	 * 
	 * @return exception status message
	 */
	public String getMessage() {
		// The text is looked up from the status code alone.
		return XMLErrorCode.getMessage(status);
	}
	
		
}
