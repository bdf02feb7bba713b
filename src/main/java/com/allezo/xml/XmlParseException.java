package com.allezo.xml;

import org.xml.sax.SAXParseException;

/**
 * XmlParseException indicates a fatal error during parsing and/or schema validation.
 */
public class XmlParseException extends XmlConfigException {
	/**
	 * Creates a XmlParseException
	 * @param message the exception message
	 */
	public XmlParseException(String message) {
		super(message);
	}
	
	/**
	 * Creates an XmlParseException
	 * @param message the exception message
	 * @param cause the underlying exception
	 */
	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
		
		// Only a SAXParseException carries a location. For any other cause, line and column stay
		// -1 and the ids stay null.
		if (cause instanceof SAXParseException) {
			SAXParseException saxException=(SAXParseException)cause;
			lineNumber_=saxException.getLineNumber();
			columnNumber_=saxException.getColumnNumber();
			systemId_=saxException.getSystemId();
			publicId_=saxException.getPublicId();
		}
	}
	
	/**
	 * Creates an XmlParseException
	 * @param cause the underlying exception
	 */
	public XmlParseException(Throwable cause) {
		// The cause must not be null. The message is copied from the cause and may itself be null.
		this(cause.getMessage(), cause);
	}
	
	/**
	 * Creates an XmlParseException
	 * @param message the exception message
	 * @param cause the underlying exception
	 * @param lineNumber line number in document (-1 if unknown)
	 * @param columnNumber column number in document (-1 if unknown)
	 * @param systemId The systemId of the document
	 * @param publicId The publicId of the document
	 */
	public XmlParseException(String message, Throwable cause, 
			int lineNumber, int columnNumber, String systemId, String publicId) {
		super(message, cause);
		lineNumber_=lineNumber;
		columnNumber_=columnNumber;
		systemId_=systemId;
		publicId_=publicId;
	}
	
	/**
	 * Gets the line number or -1
	 */
	public int getLineNumber() {
		return lineNumber_;
	}

	/**
	 * Gets the column number or -1
	 */
	public int getColumnNumber() {
		return columnNumber_;
	}
	
	/** Gets the systemId of the document */
	public String getSystemId() {
		return systemId_;
	}
	
	/** Gets the publicId of the document */
	public String getPublicId() {
		return publicId_;
	}
	
	/**
	 * -1 means the position is unknown. Constructors without location data leave it unchanged.
	 */
	private int lineNumber_=-1;
	private int columnNumber_=-1;
	private String systemId_;
	private String publicId_;
}
