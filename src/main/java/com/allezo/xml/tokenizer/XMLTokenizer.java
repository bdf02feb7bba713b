package com.allezo.xml.tokenizer;

import com.allezo.tokenizer.CharacterEncoding;
import com.allezo.tokenizer.TokenException;
import com.allezo.tokenizer.Tokenizer;
import com.allezo.tokenizer.TokenizerException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/*
 *
 * The <code>XMLTokenizer</code> class is the XML-specific tokenizer,
 * throwing XMLTokenExceptions and detecting the document's charset.
 *
 */

public class XMLTokenizer extends Tokenizer
{
	protected native int openDriverHandle();

	/** Checks if the accelerator device is available.
	 *
	 * @return 0 if the device is available, an error code otherwise.
	 */
	public static native int checkAvailable();

	/**
	 * gcRet receives four ints: encoding code, BOM size, and the offset and length of a declared
	 * encoding name.
	 */
	protected native int jGetCharset(ByteBuffer bb, int length, int[] gcRet);

	/**
	 * Returns the cr_present flag kept by the Tokenizer base class.
	 */
	public boolean isCRPresent() {
		return cr_present;
	}

	/**
	 * Makes the base tokenizer raise the XML-specific exception type.
	 */
	protected void throwTokenException(int error, int offset, int length, int bufferLength) throws TokenException {
		throw new XMLTokenException(error, offset, length, bufferLength);
	}

	/**
	 * Native status meaning the encoding name must be read from the document's declaration.
	 */
	private static final int USE_DECLARED_ENCODING = -1;
	private int[] returnedParam = new int[4];

	/**
	 * A status of 0 returns the detected encoding code. A status of 18 throws. A status of -1, or
	 * any other code, returns 0.
	 */
	protected int getCharset(ByteBuffer b) throws TokenizerException {
	int ret = jGetCharset(b, b.limit(), returnedParam);

		if (ret == 0 ) {
			// same encoding as one of the declared ones
			inputEncoding = CharacterEncoding.getEncodingStr(returnedParam[0]);
			BOMSize = returnedParam[1];
			return returnedParam[0];
		} else if (ret == TokenizerException.ERROR_UNKNOWN_ENCODING) {
			// unsupported encoding
			throw new TokenizerException( TokenizerException.ERROR_UNKNOWN_ENCODING );
		} else if (ret == USE_DECLARED_ENCODING) {
			// read the declared encoding name from the buffer
			int offset = returnedParam[2];
			int length = returnedParam[3];
			String encoding = CharacterEncoding.getEncodingStr(returnedParam[0]);
			byte barray[] = new byte[length];
			try {
				// This moves the buffer's position to the name, and the get below leaves it at
				// offset + length.
				b.position(offset);
				b.get(barray, 0, length);
				// The name bytes are decoded with the charset of the encoding code that was
				// returned.
				inputEncoding = new String(barray, 0, length, encoding);
			} catch (IllegalArgumentException iae) {
			} catch (UnsupportedEncodingException uee) {
			}
		}

		return 0;
	}
}
