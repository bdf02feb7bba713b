package com.allezo.xml.schema;

import com.allezo.xml.XMLErrorCode;

/**
 *
 * The <code>SchemaLoadingException</code> class represents problems when
 * loading/unloading schemas. It contains a code and a message. For more information
 * on the codes and messages that you can get, see the
 * {@link com.allezo.xml XMLErrorCode} class.
 *
 */

public class SchemaLoadingException extends Exception {
	private int errorCode;

	/**
	 * Only the numeric code is kept; the text comes from XMLErrorCode.
	 */
	public SchemaLoadingException(int theErrorCode) {
		errorCode = theErrorCode;
	}

	/**
	 * The message is looked up from the code on every call.
	 */
	public String getMessage() {
		return XMLErrorCode.getMessage(errorCode);
	}
}
