package com.allezo.io;

import java.io.CharConversionException;

import sun.io.CharToByteConverter;

public class CharToByteUtf8 extends CharToByteConverter
{
	public CharToByteUtf8()
	{
	}

	/**
	 * Encodes input[inOff..inEnd) into output starting at outOff and returns the bytes written by
	 * this call. A high surrogate at the very end of the input is held for the next call, so a
	 * pair split across two calls still forms one 4-byte sequence.
	 */
	public int convert(char[] input, int inOff, int inEnd, byte[] output, int outOff, int outEnd) 
		throws ConversionBufferFullException, CharConversionException
	{
		charOff_ = inOff;
		byteOff_ = outOff;

		// See if the last input buffer ended with the high half zone of a UCS-4 character.
		// If so, the next char had better be the low half zone
		if (highHalfZoneCode_ != 0)
		{
			if (inOff >= inEnd)
				return 0;
			if (byteOff_+4 > outEnd)
				throw ConversionBufferFullException.INSTANCE;
			char inputChar = highHalfZoneCode_;
			// The held value is cleared before the check, so a malformed pair does not stay
			// pending.
			highHalfZoneCode_ = 0;
			if (input[inOff] < 0xdc00 || input[inOff] > 0xdfff)
			{
				badInputLength_ = 0;
				throw new CharConversionException("malformed input");
			}

			// Combine the saved high half zone char with this char and convert to Utf 8
			int ucs4 = ((inputChar - 0xd800) * 0x400) + (input[inOff] - 0xdc00) + 0x10000;
			// Example: D83D DE00 gives ucs4 0x1F600, which is written as F0 9F 98 80.
			output[byteOff_++] = (byte)(0xf0 | ((ucs4 >> 18) & 0x7));
			output[byteOff_++] = (byte)(0x80 | ((ucs4 >> 12) & 0x3f));
			output[byteOff_++] = (byte)(0x80 | ((ucs4 >> 6) & 0x3f));
			output[byteOff_++] = (byte)(0x80 | (ucs4 & 0x3f));
			charOff_++;
			highHalfZoneCode_ = 0;
		}
		
		for (; charOff_ < inEnd; charOff_++)
		{
			char inputChar = input[charOff_];

			// Just a simple ASCII char, only the low-order seven bits are set and there are no fancy 
			// Super-positional bits
			if (inputChar < 0x80)
			{
				// When a limit check fails, the shared exception is thrown while charOff_ and
				// byteOff_ still point at the first char not written.
				if (byteOff_+1 > outEnd)
					throw ConversionBufferFullException.INSTANCE;

				output[byteOff_++] = (byte)inputChar;
			}

			// Takes up eleven bits, encoded in two bytes
			else if (inputChar < 0x800)
			{
				if (byteOff_+2 > outEnd)
					throw ConversionBufferFullException.INSTANCE;

				// Example: 0xE9 becomes C3 A9.
				output[byteOff_++] = (byte)(0xc0 | ((inputChar >> 6) & 0x1f));
				output[byteOff_++] = (byte)(0x80 | (inputChar & 0x3f));
			}

			// Super-positional plane case
			else if (inputChar >= 0xd800 && inputChar <= 0xdbff)
			{
				// Room for four bytes is required even when the surrogate ends up held rather than
				// written.
				if (byteOff_+4 > outEnd)
					throw ConversionBufferFullException.INSTANCE;

				// Look ahead and see what we can convert
				if (charOff_+1 < inEnd)
				{
					// There is another input character, so look ahead to see if
					// it is in the low-half zone (0xdc00 - 0xdfff)
					char lowChar = input[charOff_+1];
					if (lowChar >= 0xdc00 && lowChar <= 0xdfff)
					{
						int ucs4 = ((inputChar - 0xd800) * 0x400) + (lowChar - 0xdc00) + 0x10000;
						output[byteOff_++] = (byte)(0xf0 | ((ucs4 >> 18) & 0x7));
						output[byteOff_++] = (byte)(0x80 | ((ucs4 >> 12) & 0x3f));
						output[byteOff_++] = (byte)(0x80 | ((ucs4 >> 6) & 0x3f));
						output[byteOff_++] = (byte)(0x80 | (ucs4 & 0x3f));
						charOff_ += 1;
						continue;
					}

					// A high surrogate followed by anything other than a low one is rejected.
					badInputLength_ = 1;
					throw new CharConversionException("malformed input");
				}

				// All done. Remember the highHalfZoneValue for the next run through here
				highHalfZoneCode_ = inputChar;
				break;
			}

			// Plane zero case
			else
			{
				if (byteOff_+3 > outEnd)
					throw ConversionBufferFullException.INSTANCE;
				
				// Example: 0x20AC becomes E2 82 AC.
				output[byteOff_++] = (byte)(0xe0 | ((inputChar >> 12) & 0xf));
				output[byteOff_++] = (byte)(0x80 | ((inputChar >> 6) & 0x3f));
				output[byteOff_++] = (byte)(0x80 | (inputChar & 0x3f));
			}
		}

		return byteOff_-outOff;
	}

	public boolean canConvert(char c)
	{
		// Every char is accepted here; bad surrogate order is only caught during convert.
		return true;
	}

	public int getMaxBytesPerChar()
	{
		// Unicode uses high characters in pairs as surrogates.
		// Therefore each of those pairs could create a 4-byte sequence.
		return 4;
	}

	/**
	 * Writes nothing. It only reports a high surrogate still held from the last convert, and
	 * clears it first.
	 */
	public int flush(byte[] out, int outStart, int outEnd) throws CharConversionException
	{
		// Any pairs dangling around are not good, since they indicate the last input buffer ended
		// with half a character
		if (highHalfZoneCode_ != 0)
		{
			highHalfZoneCode_ = 0;
			badInputLength_ = 0;
			throw new CharConversionException("malformed input");
		}
			
		charOff_ = 0;
		byteOff_ = 0;
		return 0;
	}

	public String getCharacterEncoding()
	{
		return "UTF8";
	}

	public void reset()
	{
		charOff_ = 0;
		byteOff_ = 0;
		highHalfZoneCode_ = 0;
	}

    private char highHalfZoneCode_;
}
