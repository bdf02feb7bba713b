package com.allezo.xml.rax;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Stores a reference to a direct byte buffer holding xml data.
 * <p>
 * An instance of this class can be created via the methods in 
 * <code>RaxBufferPool</code>, or new instances will be allocated internally
 * if needed.
 * <br>The xml data can be accessed using <code>com.allezo.xml.rax.RaxDocument</code>
 * or <code>com.allezo.xml.rax.token.XmlTokenList</code>.
 * <p>
 * Instances must be released at the earliest occasion.
 * <br> Usage of an instance after having released it results in undefined
 * behaviour.   
 *
 */
public class RaxBuffer {
    /**
     * Null after release(); any method that reads the buffer after that fails.
     */
    private ByteBuffer byteBuffer_;
    /**
     * Native handle of a pooled buffer; release() sets it to INVALID_HANDLE.
     */
    private long handle_;
    /**
     * True only for buffers obtained from the pool; it also serves as the "still to be returned"
     * flag in release().
     */
    private boolean release_;
    private static final long INVALID_HANDLE = -1;

    private RaxBuffer(ByteBuffer buffer) {
        if (buffer == null)
            throw new IllegalArgumentException("buffer is null");
        byteBuffer_ = buffer;
    }

    /** 
     * Creates an unpooled buffer.
     * <p>
     * Internal use only.
     * <br>Allocates a direct buffer of the given capacity.
     * @param capacity Capacity of the new byte buffer 
     */
    RaxBuffer(int capacity) {
        // Unpooled: handle_ stays 0 and release_ stays false, so release() never calls into the
        // pool for this buffer.
        this(ByteBuffer.allocateDirect(capacity));
    }

    /** 
     * Creates a buffer for the given byte buffer and native handle.
     * <p>
     * Internal use only.
     * @param bb The byte buffer
     * @param handle Native pointer to a byte buffer
     * @param release Remember if this buffer needs to be released
     */
    RaxBuffer(ByteBuffer bb, long handle, boolean release) {
       this(bb);
       handle_ = handle;
       release_ = release;
    }

    /** 
     * Puts the given file into the byte buffer.
     * <p>
     * The file length must not be bigger than the remaining space. 
     * @param file The file to be read into the byte buffer.
     * @throws IOException If the given file can't be opened or read.
     */
    public void put(File file) throws IOException {
        // The length is cast to int and checked before the file is opened, so an oversized file
        // fails without reading any bytes.
        int size = (int)file.length();
        if (size > byteBuffer_.remaining()) throw new IOException("file exceeds capacity");
        FileInputStream fis = new FileInputStream(file);
        try {
            FileChannel fileChannel = fis.getChannel();
            while (fileChannel.read(byteBuffer_) > 0);
            fileChannel.close();
        } finally {
            fis.close();
        }
        updateLimit();
    }  

    /** 
     * Puts the array of bytes into the buffer. 
     * @param bytes An array of bytes to be copied into the byte buffer.
     */
    public void put(byte[] bytes) {
        this.put(bytes, 0, bytes.length);
    }

    /** 
     * Puts <code>length</code> bytes from <code>offset</code>
     * of the given bytes array into the byte buffer. 
     * @param bytes An array of bytes to be copied into the byte buffer.
     * @param offset the offset within the array of the first byte to be read.
     * @param length the number of bytes to be read from the given array.
     */
    public void put(byte[] bytes, int offset, int length) {
        byteBuffer_.put(bytes, offset, length);
        updateLimit();
    }  

    /**
     * Returns the buffer's limit. 
     * @return the limit.
     */
    public int limit() { return byteBuffer_.limit(); }


    /**
     * Returns the buffer's capacity.
     * @return the capacity.
     */
    public int capacity() { return byteBuffer_.capacity(); }

    /**
     * Returns the buffer's position.
     * @return the position.
     */
    public int position() { return byteBuffer_.position(); }

    /**
     * After a put the limit marks the end of the written data, so remaining() is then zero.
     * Example: 120 bytes into capacity 1024 gives position 120 and limit 120.
     */
    private void updateLimit() { byteBuffer_.limit(byteBuffer_.position()); }

    ByteBuffer getByteBuffer() { return byteBuffer_; }

    long getHandle() { return handle_; }

    /** 
     * Reports whether this buffer is a pooled buffer or not.
     * @return True if the buffer is pooled, otherwise false.
     */
    public boolean isPooled() { return release_; }

    /** 
     * If this is a pooled buffer, it releases the underlying resource.
     * <p>
     * Non-pooled buffers need to be disposed of by the JavaGC.
     * <br> After having called this method, the resource can be reallocated by
     * the buffer pool.
     * <p>
     * <b>Note</b>: This instance must not be used after having called this method.
     */
    public void release() {
        // The handle and buffer are cleared before the native release, so the instance is unusable
        // whatever the native call does.
        long h = handle_;
        handle_ = INVALID_HANDLE;

        byteBuffer_ = null;
  
        if (release_) {
            // Cleared before returning the handle, so a second call (an explicit release followed
            // by finalize) does not give the same handle back twice.
            release_ = false;
            RaxBufferPool.jReleaseBuffer(h);
        }
    }
    
    /**
     * Returns pooled buffers that were never released explicitly; this is safe after release()
     * because the flag is already cleared.
     */
    public void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
}
