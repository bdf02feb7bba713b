package com.allezo.tokenizer;

/**
 * The input buffer pool class. Each call to getBuffer creates a new
 * input buffer backed by a native mapped buffer; the pool size setting
 * has no effect.
 */
public class InputBufferPool extends BufferPool {

	private static int bufferSize = 200 * 1024;

        /**
         * Returns a new input buffer of the configured size.
         *
         * @return the input buffer
         */
	public static InputBuffer getBuffer() {
		// Each call maps new native memory, which releaseBuffer gives back.
		return new InputBuffer(bufferSize);
	}
	
	public static void releaseBuffer(InputBuffer buffer) {
		if (buffer != null) buffer.release();
	}
	
	public static void setPoolSize (int poolSize) {   
    }
	
	/**
	 * Only buffers created after the change get the new size.
	 */
	public static synchronized void setBufferSize (int size) {
		bufferSize = size;
	}
}
