package com.allezo.xml;

/**
 * XmlException is the unchecked exception of the toolkit: an error while a document is
 * read, walked or written.
 */
public class XmlException extends RuntimeException {
	/**
	 * Creates an XmlException
	 * @param message the exception message
	 */
	public XmlException(String message) {
		super(message);
	}

	/**
	 * Creates an XmlException
	 * @param message the exception message
	 * @param cause the underlying exception
	 */
	public XmlException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates an XmlException
	 * @param cause the underlying exception
	 */
	public XmlException(Throwable cause) {
		super(cause);
	}

	/** Sets the error code of the native library that raised this exception */
	public void setErrorCode(int errorCode) {
		errorCode_=errorCode;
	}

	/** Gets the error code of the native library, or 0 */
	public int getErrorCode() {
		return errorCode_;
	}

	private int errorCode_;
}
