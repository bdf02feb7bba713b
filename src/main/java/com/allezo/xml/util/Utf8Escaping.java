package com.allezo.xml.util;

import com.allezo.io.CharToByteUtf8;
import com.allezo.io.ConversionBufferFullException;

import java.io.CharConversionException;

/**
 * Converts characters to %-sequences that represent the UTF-8 encoded
 * character, as used for IRI to URI conversion.
 * <p>
 * Result buffers are reused, leaving the caller in control of
 * when the memory is actually allocated, and access to the encoded
 * characters is provided so that no String conversions are done.
 */
public class Utf8Escaping {

  /** Reusable input buffer */
  private char[] inputBuffer_ = new char[1];

  /** Reusable result buffer */
  private byte[] outputBuffer_ = new byte[4];

  /** Result buffer */
  private char[] resultBuffer_ = new char[3 * 4];

  /** Converter that needs no allocation */
  private CharToByteUtf8 converter_ = new CharToByteUtf8();

  /** Hex digits */
  private static final char[] HEX_DIGITS =
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
	  'A', 'B', 'C', 'D', 'E', 'F' } ;
	
  /**
   * Get escaped result. This method provides access to the
   * encoded character, to prevent String allocation. The method
   * escape() returns how many resulting characters there are.
   * <blockquote>{@code
   * count = escaping.escape(c);
   * for (i = 0; i < count; ++i) {
   *   out.write(escaping.getResult(i));
   * }
   * }</blockquote>
   *
   * @param index zero base index of resulting character to return
   * @return character at the index within result buffer
   */
  public char getResult(int index) {
    return resultBuffer_[index];
  }

  /**
   * Escape a Unicode character to URI escaping.
   * 
   * @param c character to convert
   * @return number of result characters for encoding this character
   * @throws CharConversionException if the conversion fails
   */
  public int escape(char c) throws CharConversionException {

    inputBuffer_[0] = c;

    // Convert to UTF-8

    int length = 0;
    try {
      length = converter_.convert(inputBuffer_, 0, 1,
	 outputBuffer_, 0, outputBuffer_.length);
    } catch (ConversionBufferFullException x) {
      // Unlikely
    }

    // Escape into % character for each byte

    int result = 0;
    for (int i = 0; i < length; ++i) {
	int b = outputBuffer_[i];
	if (b < 0) { b += 256; }
	resultBuffer_[result++] = '%';
	resultBuffer_[result++] = HEX_DIGITS[b / 16];
	resultBuffer_[result++] = HEX_DIGITS[b % 16];
    }
    return result;
  }
}
