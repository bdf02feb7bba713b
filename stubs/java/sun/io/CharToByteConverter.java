/*
 * Stand-in for the JDK's removed sun.io.CharToByteConverter: the base class of
 * com.allezo.io.CharToByteUtf8, with the members the project calls.
 */
package sun.io;

import java.io.CharConversionException;

public abstract class CharToByteConverter
{
	/** Index of the next input char to convert */
	protected int charOff_;

	/** Index of the next output byte to write */
	protected int byteOff_;

	/** Length of the malformed input that stopped the last conversion */
	protected int badInputLength_;

	/**
	 * Converts input[inOff..inEnd) into output[outOff..outEnd) and returns the number of bytes
	 * written; when the output is full, throws with nextCharIndex and nextByteIndex at the first
	 * char not converted.
	 */
	public abstract int convert(char[] input, int inOff, int inEnd, byte[] output, int outOff, int outEnd)
		throws CharConversionException;

	/** Writes what the converter holds and resets it */
	public abstract int flush(byte[] output, int outStart, int outEnd) throws CharConversionException;

	public int nextCharIndex()
	{
		return charOff_;
	}

	public int nextByteIndex()
	{
		return byteOff_;
	}
}
