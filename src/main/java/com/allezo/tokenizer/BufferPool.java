package com.allezo.tokenizer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** 
 * The JNI based BufferPool class. This class manages native buffers and is
 * extended by the InputBufferPool and the TokenBufferPool classes.
 *
 * @see		com.allezo.tokenizer.InputBufferPool
 * @see		com.allezo.tokenizer.TokenBufferPool
 */
public class BufferPool {
	
	/**
	 * Slots of the two-element array that getMappedBuffer fills: the map value and the handle that
	 * releaseMappedBuffer needs back.
	 */
	static final int BUFFER_MAP_INDEX = 0;
	static final int BUFFER_HANDLE_INDEX = 1;

    public static native ByteBuffer getMappedBuffer(int size, long [] bufferInfo);	
    public static native void releaseMappedBuffer(Buffer byteBuffer, long bufferHandle);
}
