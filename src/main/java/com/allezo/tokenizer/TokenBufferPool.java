package com.allezo.tokenizer;

/**
 * The TokenBufferPool class. This class is used by the Tokenizer
 * to manage token buffers. Each call to getBuffer creates a new token
 * buffer; the pool size setting has no effect.
 */
public class TokenBufferPool extends BufferPool {
	private static int bufferSize = 200 * 1024;

    /**
     * Each call maps new native memory of the current size. It goes back through releaseBuffer.
     */
    public static TokenBuffer getBuffer() {
		return new TokenBuffer(bufferSize);
	}

    public static void releaseBuffer(TokenBuffer byteBuffer) {
		if (byteBuffer != null) byteBuffer.release();
	}
	
	public static void setPoolSize (int poolSize) {   
    }
	
	/**
	 * Only buffers created afterward use the new size. The default is 200 * 1024 = 204800.
	 */
	public static synchronized void setBufferSize (int size) {
		bufferSize = size;
	}
}
