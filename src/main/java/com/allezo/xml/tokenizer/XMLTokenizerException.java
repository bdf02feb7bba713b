package com.allezo.xml.tokenizer;

import com.allezo.xml.XMLErrorCode;

/*
 *
 * The <code>XMLTokenizerException</code> class encapsulates a variety of 
 * error codes that occur when using XML in the accelerator. See the 
 * {@link com.allezo.xml.tokenizer XML Tokenizer} package for additional 
 * information on the tokenizer.
 * 
 *
 */

public class XMLTokenizerException extends Exception
{
	private int error;

	public XMLTokenizerException(int theError)
	{
		error = theError;
	}

	public String getMessage()  
	{
		// The message text is looked up from the stored code on every call.
		return XMLErrorCode.getMessage( error );
	}

}
