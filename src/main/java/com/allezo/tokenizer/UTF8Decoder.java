/*
 * Decodes UTF-8 bytes into UTF-16 chars for the NIO CharsetDecoder framework, accepting sequences
 * of one to four bytes. When a sequence is cut off at the end of the input buffer, decodeLoop
 * keeps its bytes in b1 to b3, records their count in numSavedBytes and returns UNDERFLOW; the
 * next decodeLoop call completes it through handleSavedBytes before the main loop resumes. A code
 * point above 0xFFFF becomes a surrogate pair, and if only the high half fits, the low half waits
 * in ch until the next decodeLoop or implFlush writes it.
 */
package com.allezo.tokenizer;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class UTF8Decoder extends CharsetDecoder{

	/**
	 * Stored in numSavedBytes when ch holds a pending low surrogate instead of saved bytes.
	 */
	private static final int SAVED_SECOND_CHAR = -1;
	
	public UTF8Decoder() {
		super(Charset.forName("UTF-8"), 1.0f, 1.0f);
		implReset();
	}
	
	protected void implReset() {
		numSavedBytes = 0;
	}
	
	protected CoderResult implFlush(CharBuffer cb) {
		// A low surrogate left over from an output overflow is written here at the end of
		// decoding, or OVERFLOW asks for more room.
		if (numSavedBytes == SAVED_SECOND_CHAR) {
			if (cb.remaining() <= 0)
				return CoderResult.OVERFLOW;
			else {
				cb.put(ch);
				numSavedBytes = 0;
			}
		}
		return CoderResult.UNDERFLOW;
	}
	
	protected CoderResult decodeLoop(ByteBuffer bb, CharBuffer cb) {
		int remBytes = bb.remaining();
		int remChars = cb.remaining();
		/* handling saved bytes below needs room for at least one char */
		if (remChars == 0)
			return CoderResult.OVERFLOW;
		/* handling saved bytes below needs at least one input byte */
		if (remBytes == 0)
			return CoderResult.UNDERFLOW;

		/* This code seems a little awkward, but is necessary for
		 * handling a possible underflow on a previous call to
		 * this method.
		 */
		if (numSavedBytes != 0) {
			CoderResult cr = handleSavedBytes(bb, cb);
			if (cr != null)
				return cr;
			// The helper consumed input and output, so the saved state is cleared and both counts
			// are read again.
			numSavedBytes = 0;
			remBytes = bb.remaining();
			remChars = cb.remaining();
		}
		byte b1;
		while (remBytes-- > 0 ) {
			if (remChars-- == 0)
				return CoderResult.OVERFLOW;
			b1 = bb.get();
			if ((b1 & 0x80) == 0) {
				cb.put((char) b1);
				continue;
			}
			// Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
			if ((b1 & 0xe0) == 0xc0) {
				if (remBytes-- > 0) {
					byte next = bb.get();
					// A lead of 0xC0 or 0xC1 is overlong, and the second byte must be 10xxxxxx.
					if ((b1 & 0x1e) == 0 || (next & 0xc0) != 0x80) {
						// Rewinding to the lead byte leaves the input positioned at the malformed
						// byte, as the decoder framework expects.
						bb.position(bb.position() - 2);
						return CoderResult.malformedForLength(1);
					}
					cb.put((char) (((b1 & 0x1f) << 6) | (next & 0x3f)));
					continue;
				}
				// The lead byte was already consumed, so it is kept in the decoder until more
				// input arrives.
				this.b1 = b1;
				numSavedBytes = 1;
				return CoderResult.UNDERFLOW;
			}
			if ((b1 & 0xf0) == 0xe0) {
				if (remBytes > 1) {
					byte second = bb.get(), third = bb.get();
					if ((second & 0xc0) != 0x80 || (third & 0xc0) != 0x80) {
						bb.position(bb.position() - 3);
						return CoderResult.malformedForLength(1);
					}
					// Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
					cb.put((char) (((b1 & 0xf) << 12) | ((second & 0x3f) << 6) | (third & 0x3f)));
					remBytes -= 2;
					continue;
				}
				this.b1 = b1;
				if (remBytes > 0) {
					b2 = bb.get();
					numSavedBytes = 2;
					return CoderResult.UNDERFLOW;
				}
				else {
					numSavedBytes = 1;
					return CoderResult.UNDERFLOW;
				}
			}
			if ((b1 & 0xf8) == 0xf0) {
				int ucs4;
				if (remBytes > 2) {
					byte second = bb.get(), third = bb.get(), fourth = bb.get();
					if ((second & 0xc0) != 0x80 || (third & 0xc0) != 0x80 || (fourth & 0xc0) != 0x80) {
						bb.position(bb.position() - 4);
						return CoderResult.malformedForLength(1);
					}
					ucs4 = ((b1 & 7) << 18) | ((second & 0x3f) << 12) | ((third & 0x3f) << 6) | (fourth & 0x3f);
					remBytes -= 3;
					if (ucs4 < 0x10000)
						cb.put((char) ucs4);
					else if (ucs4 < 0x110000) {
						// Example: F0 9F 98 80 gives 0x1F600, which becomes 0xD83D followed by
						// 0xDC00 | 0x200 = 0xDE00.
						ucs4 = ucs4 - 0x10000;
						cb.put((char) (0xd800 | ((ucs4 & 0xffc00) >> 10)));
						ch = (char) (0xdc00 | (ucs4 & 0x3ff));
						if (remChars-- > 0)
							cb.put(ch);
						else {
							// With no room for the low surrogate, it stays in ch and is written
							// first on the next call or at flush.
							numSavedBytes = SAVED_SECOND_CHAR;
							return CoderResult.OVERFLOW;
						}
					}
					else
						return CoderResult.malformedForLength(4);
					continue;
				}
				this.b1 = b1;
				if (remBytes > 1) {
					b2 = bb.get();
					b3 = bb.get();
					numSavedBytes = 3;
					return CoderResult.UNDERFLOW;
				}
				else if (remBytes > 0) {
					b2 = bb.get();
					numSavedBytes = 2;
					return CoderResult.UNDERFLOW;
				}
				else {
					numSavedBytes = 1;
					return CoderResult.UNDERFLOW;
				}
			}
			bb.position(bb.position() - 1);
			return CoderResult.malformedForLength(1);
		}
		return CoderResult.UNDERFLOW;
	}
	
	private CoderResult handleSavedBytes(ByteBuffer bb, CharBuffer cb) {
		int remChars = cb.remaining();
		int remBytes = bb.remaining();
		/* if we previously got a valid representation
		 * of a 4-byte UTF-8 sequence, but could not put the second
		 * char, put it now
		 */
		if (numSavedBytes == SAVED_SECOND_CHAR) {
			cb.put(ch);
			numSavedBytes = 0;
			return null;
		}
		
		/* 2-byte representation */
		if ((b1 & 0xe0) == 0xc0) {
			cb.put((char) (((b1 & 0x1f) << 6) | (bb.get() & 0x3f)));
			return null;
		}
		/* 3-byte representation */
		if ((b1 & 0xf0) == 0xe0) {
			if (numSavedBytes == 1) {
				byte second = bb.get();
				// Reading the second byte used one input byte; the third is decoded only if
				// another remains.
				if (--remBytes > 0) {
					byte third = bb.get();
					cb.put((char) (((b1 & 0xf) << 12) | ((second & 0x3f) << 6) | (third & 0x3f)));
					return null;
				}
				this.b2 = second;
				this.numSavedBytes = 2;
				return CoderResult.UNDERFLOW;
			}
			byte third = bb.get();
			cb.put((char) (((b1 & 0xf) << 12) | ((b2 & 0x3f) << 6) | (third & 0x3f)));
			return null;
		}
		/* 4-byte representation */
		if ((b1 & 0xf8) == 0xf0) {
			int ucs4;
			byte last = 0;
			/* cases fall through to read the remaining bytes */
			switch (numSavedBytes) {
			case 1: b2 = bb.get();
					remBytes--;
			case 2: if (remBytes == 0) {
						numSavedBytes = 2;
						return CoderResult.UNDERFLOW;
					}
					b3 = bb.get();
					remBytes--;
			case 3: if (remBytes == 0) {
						numSavedBytes = 3;
						return CoderResult.UNDERFLOW;
					}
					last = bb.get();
					break;
			default:
					break;
			}
			ucs4 = ((b1 & 7) << 18) | ((b2 & 0x3f) << 12) | ((b3 & 0x3f) << 6) | (last & 0x3f);
			if (ucs4 < 0x10000) {
				cb.put((char) ucs4);
				return null;
			}
			if (ucs4 < 0x110000) {
				ucs4 = ucs4 - 0x10000;
				cb.put((char) (0xd800 | ((ucs4 & 0xffc00) >> 10)));
				ch = (char) (0xdc00 | (ucs4 & 0x3ff));
				// remChars was read before the high surrogate was written, so more than one means
				// the low half still fits.
				if (remChars > 1) {
					cb.put(ch);
					return null;
				}
				else {
					numSavedBytes = SAVED_SECOND_CHAR;
					return CoderResult.OVERFLOW;
				}
			}
			return CoderResult.malformedForLength(4);			
		}
		return CoderResult.malformedForLength(5);
	}

	/**
	 * Zero means nothing is pending, one to three count the saved lead and continuation bytes in
	 * b1 to b3, and SAVED_SECOND_CHAR means ch is pending.
	 */
	int numSavedBytes;
	byte b1, b2, b3;
	char ch;
	
}
