/*
 * Reads token records that native code writes into a mapped int buffer and turns each one into a
 * reusable Token with its text copied from the tokenizer's input. Each record is two ints: the
 * first packs the token id in its low 8 bits and its length above them, and the second is the
 * token's offset into the whole input, counted across every input buffer. When a token starts or
 * runs past the current input buffer, nextToken walks forward through the tokenizer's input
 * buffers with getNextBuffer. It decodes UTF-16, UTF-8 or single-byte input into chars. A UTF-8
 * sequence split between two input buffers is carried over in b1..b3 and prevBufSavedBytes until
 * the next buffer completes it.
 */
package com.allezo.tokenizer;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.IntBuffer;

public class TokenBuffer {
	
	public static final int TOKEN_SIZE = 8;

    /**
     * Int view in native byte order over the mapped buffer; its position is the read cursor,
     * advanced two ints per token by nextToken.
     */
    protected IntBuffer buffer;
	protected TokenBuffer nextBuffer;
	private int numTokens;
	private int currTokenIndex;
	private Token token;
	protected Tokenizer tokenizer;
	/**
	 * A CharBuffer when the current input is UTF-16, otherwise a ByteBuffer; null until the first
	 * input buffer is fetched or once input runs out.
	 */
	private Buffer inputBuffer;
	private int inputLength;
	/**
	 * Cumulative offsets of the current input buffer, start inclusive and end exclusive; the
	 * starting pair of -1 and 0 makes the first non-empty token fetch an input buffer.
	 */
	private int startBufferOffset;
	private int endBufferOffset;
	private int bufferEncoding;
    /**
     * Number of pending bytes of an unfinished UTF-8 sequence held in b1..b3; 0 means nothing is
     * pending.
     */
    private byte prevBufSavedBytes;
    private byte b1, b2, b3;
    private char ch;

    protected long[] bufferInfo = new long[2];

	protected TokenBuffer(int size) {
		ByteBuffer bbuf = TokenBufferPool.getMappedBuffer(size, bufferInfo);
      bbuf.order(ByteOrder.nativeOrder());
      this.buffer = bbuf.asIntBuffer();
		nextBuffer = null;
		numTokens = 0;
		currTokenIndex	= 0;
		token = null;
		inputBuffer = null;
		startBufferOffset = -1;
		endBufferOffset = 0;
	}

	public IntBuffer getIntBuffer(){ return buffer; }

	public int getNumTokens() {return numTokens; }

	public Token nextToken() throws TokenizerException
	{
		// The same Token object is returned on every call, so a caller must copy its fields before
		// asking for the next one.
		if (currTokenIndex == numTokens) {
			return null;	
		}
		else if (token == null) {
			token = new Token();
		}

		int int1 = buffer.get(); 
		int offsetInBuffer = buffer.get();
		
		// For example, int1 = 0x00000503 gives length 5 and id 3.
		token.length = int1 >>> 8;
		token.id = int1 & 0xFF;
		currTokenIndex++;

		// Empty tokens skip the copy, so value still holds the previous token's chars.
		if (token.length == 0) {
			return token;
		}
		else if (offsetInBuffer < startBufferOffset) {
			throw new TokenizerException(TokenizerException.ERROR_INTERNAL_TOKENIZER_ERROR);
		}
		
		do {		
			if (offsetInBuffer < endBufferOffset) {
				int offsetInNewBuffer = offsetInBuffer - startBufferOffset;
				int remaining = token.length;
				int tokenEndOffset = offsetInBuffer + remaining;
				int copiedSoFar = 0;
				int lengthToCopy;
				
				boolean utf16 = (bufferEncoding == CharacterEncoding.UTF_16LE 
									|| bufferEncoding == CharacterEncoding.UTF_16BE);
				// if token.value is too small, create a brand new buffer
				if (token.value == null || token.value.length < token.length) {
					// Rounds capacity up so it always exceeds the length: 100 gives (1124 &
					// ~0x7ff) + 1024 = 2048, and 3000 gives 2048 + 1024 = 3072.
					int allocSize = ((token.length + 1024) & 0xfffff800) + 1024;
					token.value = new char[allocSize];
				}

				try {
					inputBuffer.position(offsetInNewBuffer);
				} catch (IllegalArgumentException e) {
					throw (TokenizerException) new TokenizerException(TokenizerException.ERROR_INTERNAL_TOKENIZER_ERROR).initCause(e);
				}

				prevBufSavedBytes = 0;
				while (true) {
					// A token that runs past this buffer is copied up to the buffer's end, and the
					// rest comes from the start of the next one.
					if (tokenEndOffset > endBufferOffset) {
						lengthToCopy = inputLength - offsetInNewBuffer;
					}
					else {
						lengthToCopy = remaining;
					}

					// copy from the input to internal buffer
					if (utf16) {
						try {
                          ((CharBuffer)inputBuffer).get(token.value, copiedSoFar, lengthToCopy);
						} catch (BufferUnderflowException e) { }
						copiedSoFar += lengthToCopy;
					}
					else if (bufferEncoding == CharacterEncoding.UTF_8) {
						// For UTF-8, lengthToCopy counts bytes, but copiedSoFar counts the chars
						// produced, which can be fewer.
						copiedSoFar += utf8ToUTF16((ByteBuffer) inputBuffer, lengthToCopy, token.value, copiedSoFar);
					}
					else {
						for (int i=0; i<lengthToCopy; i++) {
							token.value[copiedSoFar++] = (char)((ByteBuffer)inputBuffer).get();
						}
					}
					
					remaining -= lengthToCopy;
					if (remaining <= 0) {
						break;
					}
					else if (!getNextBuffer()) {
						throw new TokenizerException(TokenizerException.ERROR_INTERNAL_TOKENIZER_ERROR);
					}
					offsetInNewBuffer = 0;
				}
				
				if (bufferEncoding == CharacterEncoding.UTF_8) {
					// A sequence still unfinished at the token's end means the token cut a
					// character in two.
					if (prevBufSavedBytes != 0) {	 // error handling
						throw new TokenizerException(TokenizerException.ERROR_INTERNAL_TOKENIZER_ERROR);
					}
					else {
						// The length is replaced by the decoded char count, since the record's
						// length counted bytes.
						token.length = copiedSoFar;
					}
				}
				
				return token;				
			}
			else if (!getNextBuffer()) {
				throw new TokenizerException(TokenizerException.ERROR_INTERNAL_TOKENIZER_ERROR);
			}
		} while (true);
	}

	public int peekTokenID() {
		// Uses an absolute get, so the read cursor and token index stay where they are.
		if (numTokens == 0 || currTokenIndex == numTokens) {
			return 0;
		}
		
		// each token occupies two ints
		return buffer.get(currTokenIndex*2) & 0xff;
	}

    /** this method is used by the Tokenizer */
	public boolean hasMoreTokens()
	{ return currTokenIndex < numTokens; }

    /**
     * Prepares the buffer for reuse under a new tokenizer by clearing the token, input position
     * and UTF-8 carry-over state.
     */
    protected void init(Tokenizer tokenizer) {
        nextBuffer = null;
        numTokens = 0;
        currTokenIndex = 0;
        inputBuffer = null;
        startBufferOffset = -1;
        endBufferOffset = 0;
        token = null;
        this.tokenizer = tokenizer;
        prevBufSavedBytes = 0;
    }

    protected int getBufferMap() {
        return (int) bufferInfo[BufferPool.BUFFER_MAP_INDEX];
    }

    /**
     * Hands the native memory back; after this the buffer is null and the object cannot be read
     * again.
     */
    protected void release() {
        if (buffer != null) {
            TokenBufferPool.releaseMappedBuffer(buffer, bufferInfo[BufferPool.BUFFER_HANDLE_INDEX]);
            buffer = null;
            bufferInfo = null;
        }
    }

    /**
     * Continues where srcBuf stopped, with the same input buffer, offsets, encoding and pending
     * UTF-8 bytes. The Token moves over so that only this buffer keeps using it.
     */
    protected void init(TokenBuffer srcBuf, int size) {
        setSize(size);
        nextBuffer = null;
        currTokenIndex = 0;
        inputBuffer = srcBuf.inputBuffer;
        startBufferOffset = srcBuf.startBufferOffset;
        endBufferOffset = srcBuf.endBufferOffset;
        tokenizer = srcBuf.tokenizer;
        bufferEncoding = srcBuf.bufferEncoding;
        inputLength = srcBuf.inputLength;
        token = srcBuf.token;
        srcBuf.token = null;
        prevBufSavedBytes = srcBuf.prevBufSavedBytes;
    }
	
	/**
	 * The size is in ints, so 10 ints hold 5 tokens, and an odd size leaves its last int unused.
	 */
	protected void setSize(int size) {
		buffer.limit(size);
		// each token occupies two ints
		numTokens = (size/2);
	}

	/**
	 * Returns false once the tokenizer has no more input. The encoding is read again for each
	 * buffer, because it is set per input buffer.
	 */
	private boolean getNextBuffer() {
		InputBuffer nextInputBuffer;

		if ((nextInputBuffer = tokenizer.nextInputBuffer()) == null) {
			inputBuffer = null;
			return false;
		}
		else {
			bufferEncoding = tokenizer.getInputBufferCharEncoding();
			// allocate a CharBuffer for UTF-16 instead of a ByteBuffer
			if (bufferEncoding == CharacterEncoding.UTF_16BE 
					|| bufferEncoding == CharacterEncoding.UTF_16LE) {
				inputBuffer = nextInputBuffer.getByteBuffer().asCharBuffer();
				// Halved so that offsets and lengths for UTF-16 input count chars, not bytes.
				inputLength = nextInputBuffer.getInputLength()/2;
			}
			else {
				inputBuffer = nextInputBuffer.getByteBuffer();
				inputLength = nextInputBuffer.getInputLength();
			}
				
			// Offsets accumulate: buffers of 1000 and 500 units span [0,1000) and then
			// [1000,1500).
			startBufferOffset = endBufferOffset;
			endBufferOffset = startBufferOffset + inputLength;
			return true;
		}
	}

    /**
     * Decodes srcLen UTF-8 bytes into dest starting at index. An incomplete
     * trailing sequence is kept in b1..b3 and prevBufSavedBytes.
     *
     * @return the number of chars written
     */
    private int utf8ToUTF16(ByteBuffer src, int srcLen, char[] dest, int index)
        throws TokenizerException
    {
        int decoded = 0;

        // Finishes the sequence carried over from the previous buffer first. A result of 0 means
        // this input is still too short, and the saved bytes stay pending.
        if (prevBufSavedBytes != 0) {
            int startPos = src.position();
            decoded = handleSavedBytes(src, srcLen, dest, index);
            if (decoded == 0)
                return 0;
            index += decoded;
            // Only the bytes handleSavedBytes actually read are taken off the remaining count.
            srcLen -= src.position() - startPos;
            prevBufSavedBytes = 0;
        }

        while (srcLen-- > 0) {
            byte lead = src.get();

            if ((lead & 0x80) == 0) {
                dest[index++] = (char) lead;
            } else if ((lead & 0xe0) == 0xc0) {
                // A two-byte lead arriving as the last byte is saved, to be completed from the
                // next buffer.
                if (srcLen-- <= 0) {
                    b1 = lead;
                    prevBufSavedBytes = 1;
                    return decoded;
                }

                byte second = src.get();
                // For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                dest[index++] = (char) (((lead & 0x1f) << 6) | (second & 0x3f));
            } else if ((lead & 0xf0) == 0xe0) {
                // A three-byte lead needs two more bytes; the one or two present are saved
                // instead.
                if (srcLen <= 1) {
                    b1 = lead;
                    if (srcLen > 0) {
                        b2 = src.get();
                        prevBufSavedBytes = 2;
                    } else
                        prevBufSavedBytes = 1;

                    return decoded;
                }

                byte second = src.get();
                byte third = src.get();
                dest[index++] = (char) (((lead & 0xf) << 12) | ((second & 0x3f) << 6) | (third & 0x3f));
                srcLen -= 2;
            } else if ((lead & 0xf8) == 0xf0) {
                if (srcLen <= 2) {
                    b1 = lead;
                    if (srcLen > 1) {
                      b2 = src.get();
                      b3 = src.get();
                      prevBufSavedBytes = 3;
                    }
                    else if (srcLen > 0) {
                      b2 = src.get();
                      prevBufSavedBytes = 2;
                    } else
                      prevBufSavedBytes = 1;

                    return decoded;
                }

                int codep = ((lead & 0x7) << 18) | ((src.get() & 0x3f) << 12)
                        | ((src.get() & 0x3f) << 6) | (src.get() & 0x3f);
                srcLen -= 3;

                // Code points above 0xFFFF become a surrogate pair. For U+1F600, 0xF600 gives D83D
                // and DE00, and decoded is raised once more for the second char.
                if (codep < 0x10000) {
                    dest[index++] = (char) codep;
                }  else if (codep >= 0x110000) {
                    throw new TokenizerException(TokenizerException.ERROR_INVALID_CHAR);
                } else {
                    codep -= 0x10000;
                    dest[index++] = (char) (0xd800 | ((codep & 0xffc00) >> 10));
                    dest[index++] = (char) (0xdc00 | (codep & 0x3ff));
                    ++decoded;
                }
            } else {
                // A stray continuation byte, or a lead for a sequence longer than four bytes, is
                // rejected.
                throw new TokenizerException(TokenizerException.ERROR_INVALID_CHAR);
            }

            ++decoded;
        }

        return decoded;
    }

    /**
     * Completes a UTF-8 sequence left over from the previous input buffer.
     *
     * @return the number of chars written, or 0 if more input is needed
     */
    private int handleSavedBytes(ByteBuffer src, int srcLen, char[] dest, int index)
        throws TokenizerException
    {
        int decoded = 1;

        // The missing continuation byte is read straight from src.
        if ((b1 & 0xe0) == 0xc0) {
            byte second = src.get();
            dest[index++] = (char) (((b1 & 0x1f) << 6) | (second & 0x3f));
            return 1;
        } else if ((b1 & 0xf0) == 0xe0) {
            if (prevBufSavedBytes == 1) {
                byte second = src.get();

                // The third byte is read only if one is left; otherwise the second byte is saved
                // and prevBufSavedBytes becomes 2.
                if (srcLen > 1) {
                    byte third = src.get();
                    dest[index++] = (char) (((b1 & 0xf) << 12) | ((second & 0x3f) << 6) | (third & 0x3f));
                    return 1;
                }
                b2 = second;
                prevBufSavedBytes = 2;
                return 0;
            }

            byte third = src.get();
            dest[index++] = (char) (((b1 & 0xf) << 12) | ((b2 & 0x3f) << 6) | (third & 0x3f));
            return 1;
        } else if ((b1 & 0xf8) == 0xf0) {
            byte b4 = 0;
            // The cases fall through, so each case reads only the bytes still missing after the
            // number already saved. Running out of input records how many are held and returns 0.
            switch (prevBufSavedBytes) {
            case 1:
                b2 = src.get();
                // fall through
            case 2:
                if (srcLen-- == 0) {
                    prevBufSavedBytes = 2;
                    return 0;
                }
                b3 = src.get();
                // fall through
            case 3:
                if (srcLen == 0) {
                    prevBufSavedBytes = 3;
                    return 0;
                }
                b4 = src.get();
                break;
            default:
                break;
            }

            int codep = ((b1 & 0x7) << 18) | ((b2 & 0x3f) << 12)
                    | ((b3 & 0x3f) << 6) | (b4 & 0x3f);

            // Same surrogate split as in utf8ToUTF16, so two chars can be written and 2 returned.
            if (codep < 0x10000){
                dest[index++] = (char) codep;
            } else if (codep >= 0x110000){
                throw new TokenizerException(TokenizerException.ERROR_INVALID_CHAR);
            } else {
                codep -= 0x10000;
                dest[index++] = (char) (0xd800 | ((codep & 0xffc00) >> 10));
                dest[index++] = (char) (0xdc00 | (codep & 0x3ff));
                decoded = 2;
            }
            return decoded;
        }

        throw new TokenizerException(TokenizerException.ERROR_INVALID_CHAR);
    }
}
