package com.allezo.tokenizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * This class defines the input buffer abstraction. An input buffer is a
 * traditional ByteBuffer that is managed (acquired and released from the
 * client) through the Tokenizer's buffer pool abstraction and that
 * the Tokenizer receives as input.
 *
 * @see com.allezo.tokenizer.InputBufferPool#getBuffer()
 */
public class InputBuffer {
    protected ByteBuffer buffer;
    /**
     * A view that starts after the BOM. It is created on first use and cleared by reinit and
     * release.
     */
    protected ByteBuffer shBuffer;
    /**
     * Links the buffers of one decoded or continued input into a chain.
     */
    protected InputBuffer nextBuffer;
    
    /** the character encoding of the input document */
    private String inputEncoding;
    /** the character encoding of the input buffer */
    private String inputBufferEncoding;
    /** the size of the BOM */
    protected int BOMSize;
    
    /**
     * Filled by getMappedBuffer at BUFFER_MAP_INDEX and BUFFER_HANDLE_INDEX.
     */
    protected long[] bufferInfo = new long[2];
    
    /** 
	 * Creates an input buffer.
	 * 
	 * @param size the size of the buffer
	 */
	protected InputBuffer(int size) {
		buffer = BufferPool.getMappedBuffer(size, bufferInfo);
		inputEncoding = null;
		inputBufferEncoding = null;
		nextBuffer = null;
		shBuffer = null;
		BOMSize = 0;
	}
    
    protected int getBufferMap() {
        return (int) bufferInfo[BufferPool.BUFFER_MAP_INDEX];
    }
	
	/**
	 * Get the ByteBuffer associated with this input buffer
	 *
	 * @return the ByteBuffer associated with this input buffer
	 */
	public ByteBuffer getByteBuffer() {
		// With a BOM, callers get a cached slice that starts after it. Creating the slice leaves
		// buffer's position at BOMSize.
		if (BOMSize > 0) {
			if (shBuffer == null) {
				buffer.position (BOMSize);
				shBuffer = buffer.slice();
                                // slice() always starts big-endian, so the parent's order is
                                // copied.
                                shBuffer.order (buffer.order());
			}
			return shBuffer;
		}
		return buffer;
	}
	
	public int getInputLength() {
		// The length excludes the BOM. For example, limit 100 with a 2-byte BOM gives 98.
		if (BOMSize > 0) return (buffer.limit() - BOMSize);
		return buffer.limit();
	}
	
	public String getInputEncoding() {
		return inputEncoding;
	}
	
	public void setInputEncoding(String enc) {
		inputEncoding = enc;
	}
	
	public String getInputBufferEncoding() {
		return inputBufferEncoding;
	}
	
	public void setInputBufferEncoding(String enc) {
		inputBufferEncoding = enc;
	}
	
	protected void setBOMSize(short size) {
		BOMSize = size;
	}
	
	/**
	 * Decodes this buffer's remaining bytes into native-order chars in buf, chaining new buffers
	 * as each one fills. Returns the buffer where output began. With flush, every written buffer
	 * is limited and rewound for reading.
	 */
	protected InputBuffer convert(CharsetDecoder decoder, InputBuffer buf, boolean flush)
		throws TokenizerException 
	{
		boolean done = false;
		// tmp == null tells releaseBuffers, on error, whether the head buffer was allocated here
		// and is released too.
		InputBuffer tmp = buf;
		
		// allocate a buffer if it's the first time
		if (buf == null) {
			buf = InputBufferPool.getBuffer();
		}
		else if (buf.buffer.remaining() == 0) { // the current buffer is full
			// The full buffer is rewound for reading before the chain moves on.
			buf.buffer.rewind();
			InputBuffer newBuf = InputBufferPool.getBuffer();
			buf.nextBuffer = newBuf;
			buf = newBuf;
		}
		
		InputBuffer outputHead = buf;
		ByteBuffer outputBuf = buf.buffer;
		CoderResult decoderResult;
		outputBuf.order(ByteOrder.nativeOrder());
		// Chars are written through a char view over the same bytes, so the byte buffer's own
		// position does not move while decoding.
		CharBuffer outputCharBuf = outputBuf.asCharBuffer();
		
		while (!done) {
			try {
				decoderResult = decoder.decode(buffer, outputCharBuf, flush);
			} catch (Exception e) {
				releaseBuffers(outputHead, tmp == null);
				throw (TokenizerException) new TokenizerException(TokenizerException.ERROR_DECODER_FAILURE).initCause(e);
			}
			
			if (decoderResult.isUnderflow()) {
				done = true;
				break;
			}
			else if (decoderResult.isOverflow()) {
				// The char view counts chars, so the byte limit moves by twice its position. For
				// example, 100 chars from position 0 give limit 200.
				outputBuf.limit (outputBuf.position() + outputCharBuf.position()*2);
				outputBuf.rewind();
				InputBuffer newBuf = InputBufferPool.getBuffer();
				buf.nextBuffer = newBuf;
				buf = newBuf;
				outputBuf = buf.buffer;
				outputBuf.order(ByteOrder.nativeOrder());
				outputCharBuf = outputBuf.asCharBuffer();
			}
			else {
				releaseBuffers(outputHead, tmp == null);
				if (decoderResult.isMalformed()) {
					throw new TokenizerException(TokenizerException.ERROR_INVALID_CHAR);
				}
				else if (decoderResult.isUnmappable()) {
					throw new TokenizerException(TokenizerException.ERROR_UNMAPPABLE_CHAR);
				}
				else {
					throw new TokenizerException(TokenizerException.ERROR_DECODER_FAILURE);
				}
			}
		}
		
		// Drains the decoder's internal state, spilling into new buffers on overflow.
		if (flush) {
			try {
				decoderResult = decoder.flush(outputCharBuf);
				while (decoderResult == CoderResult.OVERFLOW) {
					outputBuf.limit (outputBuf.position() + outputCharBuf.position()*2);
					outputBuf.rewind();
					InputBuffer newBuf = InputBufferPool.getBuffer();
					buf.nextBuffer = newBuf;
					buf = newBuf;
					outputBuf = buf.buffer;
					outputBuf.order(ByteOrder.nativeOrder());
					outputCharBuf = outputBuf.asCharBuffer();
					decoderResult = decoder.flush(outputCharBuf);
				}
				
				outputBuf.limit(outputBuf.position() + outputCharBuf.position()*2);
				outputBuf.rewind();

				return outputHead;
			}
			catch (IllegalStateException e) {
				releaseBuffers(outputHead, tmp == null);
				throw (TokenizerException) new TokenizerException(TokenizerException.ERROR_DECODER_FAILURE).initCause(e);
			}
		} else {
			// Without flush, the position moves past the written chars, so a later call with this
			// buffer appends after them. The buffer is not rewound.
			outputBuf.position(outputBuf.position() + outputCharBuf.position()*2);
			return outputHead;
		}
	}
	
	/** 
	 * release a list of buffer back to the buffer pool.
	 * 
	 * @param head the head of the buffer list
	 * @param released specifies if the head buffer is to be released 
	 */
	protected static void releaseBuffers(InputBuffer head, boolean released) {
		// With released false, the head is kept and detached from its chain, and only its
		// successors go back to the pool.
		InputBuffer nextBuffer;
		InputBuffer buffer = head;
		
		if (!released) {
			buffer = head.nextBuffer;
			head.nextBuffer = null;
		}
		
		while (buffer != null) {
			nextBuffer = buffer.nextBuffer;
			InputBufferPool.releaseBuffer(buffer);
			buffer = nextBuffer;
		}		
	}
	
	/**
	 * release the buffer back to the buffer pool.
	 */
	protected void release() {
		// A second call does nothing because buffer is already null. Index 1 is
		// BUFFER_HANDLE_INDEX.
		if ( buffer != null ) {
			InputBufferPool.releaseMappedBuffer( buffer, bufferInfo[1] );
		    buffer = null;
            shBuffer = null;
			bufferInfo = null;
		}
	}
	
	/**
	 * reinitialize the buffer.
	 */
	protected void reinit() {
		inputEncoding = null;
		inputBufferEncoding = null;
		nextBuffer = null;
		shBuffer = null;
		BOMSize = 0;
		// clear resets position and limit but keeps the mapped memory.
		buffer.clear();
	}
	
	/**
	 * reinitialize the buffer based on the previus one.
	 * @param previousBuffer a previous buffer
	 */
	protected void reinit(InputBuffer previousBuffer) {
		reinit();
		inputEncoding = previousBuffer.inputEncoding;
		inputBufferEncoding = previousBuffer.inputBufferEncoding;
		// Inherits both encodings and links this buffer after previousBuffer.
		previousBuffer.nextBuffer = this;
	}
}
