package com.allezo.xml.xpath;

import com.allezo.xml.XMLErrorCode;

/**
 *
 * 'XPath Match' processing exception. This exception may be thrown when
 * processing a document with the XPathProcessor.
 * <p>
 *
 * @see XPathProcessor     
 *           
 */

public class XPathProcessorException extends Exception {
	/**
	 * 'XPath Match' status code.
	 */
	private int status;
	/**
	 * Status code indicating success.
	 */
	public static final int STATUS_OK = 0;
	/**
	 * Creates a new 'XPath Match' Exception class.
	 */
	public XPathProcessorException(int status) {
		// XPathProcessor builds this only with a non-zero status, so STATUS_OK never reaches a
		// caller from there.
		this.status = status;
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
		// The message comes from the status code alone.
		return XMLErrorCode.getMessage(status);
	}
	
}
