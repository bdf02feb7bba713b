package com.allezo.xml;

/**
 * XmlConfigException is the checked exception of the toolkit: a document, stylesheet,
 * expression or setting could not be used.
 */
public class XmlConfigException extends Exception {
	/**
	 * Creates a XmlConfigException
	 * @param message the exception message
	 */
	public XmlConfigException(String message) {
		super(message);
	}

	/**
	 * Creates a XmlConfigException
	 * @param message the exception message
	 * @param cause the underlying exception
	 */
	public XmlConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a XmlConfigException
	 * @param cause the underlying exception
	 */
	public XmlConfigException(Throwable cause) {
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
