package com.allezo.io;

import java.io.CharConversionException;

/**
 *	Serves as a singleton exception thrown by CharToByteUtf8 converters
 */
public class ConversionBufferFullException extends CharConversionException
{
	/**
	 * A single shared instance; its stack trace never shows the throw site.
	 */
	public static final ConversionBufferFullException INSTANCE = new ConversionBufferFullException();
}
