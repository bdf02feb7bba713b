package com.allezo.xml.rax;

import com.allezo.xml.XmlParseException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Provides access to a pool of shared byte buffers.
 * 
 * <p>The pool holds native byte buffers used to store input XML data
 * for parsing.
 *
 */
public class RaxBufferPool {

    /**
     * Carrier for the native error code. It is written only when no buffer could be obtained.
     */
    public static class Error {
        int code;
    }

    /** 
     * Obtains an instance of <code>RaxBuffer</code> of the given capacity. 
     * @param capacity the capacity in bytes to be reserved
     * @return A byte buffer.
     * @throws XmlParseException if acquiring a byte buffer failed.
     */
    public static RaxBuffer getBuffer(int capacity) throws XmlParseException {
        // The null-returning variant fills error.code, which becomes the exception.
        Error error = new Error();
        RaxBuffer buffer = getBuffer(capacity, error);
        if (buffer == null)
            throw RaxErrorCode.createXmlParseException(error.code);
        return buffer;
    }

    /** 
     * Obtains an instance of byte buffer and sets the given file as the buffer's
     * content.
     * @param file The file to be put into the byte buffer.
     * @return A byte buffer with the file's data.
     * @throws XmlParseException If acquiring a byte buffer fails.
     * @throws IOException If an I/O related error occurs
     */
    public static RaxBuffer getBuffer(File file) throws XmlParseException, IOException {
        // The capacity is the file length cast to int; put() checks it again against the space
        // actually obtained.
        RaxBuffer rb = getBuffer((int)file.length());
        try {
            rb.put(file);
            return rb;
        } catch (IOException e) {
            // The pooled buffer goes back to the pool before rethrowing, so a failed read does not
            // hold a pool entry. An exception from getBuffer leaves nothing to return.
            rb.release();
            throw e;
        }
    }

    /** 
     * Obtains an instance of byte buffer and puts the given byte array data into it.
     * <p>
     * The requested capacity of the byte buffer is the number of bytes given. 
     * @param bytes An array of bytes to be copied into the byte buffer
     * @return A byte buffer which contains the bytes read from the array.
     * @throws XmlParseException If acquiring a byte buffer fails
     */
    public static RaxBuffer getBuffer(byte[] bytes) throws XmlParseException {
        return getBuffer(bytes, 0, bytes.length);
    }

    /** 
     * Obtains an instance of byte buffer and puts <code>length</code> bytes,
     * beginning at <code>offset</code> from the byte array into the buffer.
     * <p>
     * The requested capacity of the byte buffer is the number of bytes given. 
     * @param bytes An array of bytes to be copied into the byte buffer
     * @param offset the offset within the array of the first byte to be read
     * @param length the number of bytes to be read from the given array
     * @return A byte buffer which contains the bytes read from the array
     * @throws XmlParseException If acquiring a byte buffer fails
     */
    public static RaxBuffer getBuffer(byte[] bytes, int offset, int length) throws XmlParseException {
        // The capacity equals length, so after put() the buffer is full and its limit equals
        // length.
        RaxBuffer rb = getBuffer(length);
        rb.put(bytes, offset, length);
        return rb;
    }

    /** 
     * Obtains an instance of byte buffer of the given capacity.
     * @param capacity The capacity in bytes to be reserved. 
     * @param error Receives the error code if no buffer could be obtained; may be null
     * @return A byte buffer, or null if none could be obtained.
     */
    public static RaxBuffer getBuffer(int capacity, RaxBufferPool.Error error) {
        // Slot 0 receives the buffer handle and slot 1 the error code; only one of them is
        // meaningful per call.
        long[] resultArray = new long[2];
        ByteBuffer bb = jGetBuffer(capacity, resultArray);
        if (bb != null)
            return new RaxBuffer(bb, resultArray[0] , true);
   
        if (error != null) {
            // The code is narrowed from long to int. It is left untouched when the caller passes a
            // null error.
            error.code = (int)resultArray[1];
        }
        return null;
    }

    /** 
     * Obtains an unpooled instance of byte buffer based on an existing 
     * buffer handle, limited to the given size.
     * @param bufferHandle The handle to an already existing byte buffer.
     * @param bufferSize size of used buffer
     * @return A byte buffer with the given handle, or null if none is available.
     */
    static RaxBuffer getBufferForHandle(long bufferHandle, int bufferSize) {
        // This buffer does not own the handle; release=false means release() never returns it to
        // the pool.
        ByteBuffer bb = jGetBufferForHandle(bufferHandle);
        if (bb != null) {
            // Limits the view to the bytes in use, so RaxDocument parses bufferSize bytes rather
            // than the whole native buffer.
            bb.limit(bufferSize);
            return new RaxBuffer(bb, bufferHandle, false);
        }
        return null;
    }


    static {
        // The native library must be loaded before any native method of this class runs.
        RaxLibLoader.load(); 
    }

    /**
     * Gets a buffer of at least the specified number of bytes. 
     * @param capacity The minimum number of bytes in the buffer.
     * @param resultArray holds the return values: 
     * resultArray[0] receives the buffer handle,
     * resultArray[1] receives the error code.
     * @return A direct byte buffer, or null on failure.
     */
    private static native ByteBuffer jGetBuffer(int capacity, long[] resultArray);

    /** 
     * Obtains an instance of byte buffer based on an existing handle.
     * @param byteBufferHandle required handle to existing byte buffer
     * @return A byte buffer with the given handle, or null.
     */
    private static native ByteBuffer jGetBufferForHandle(long byteBufferHandle);

    /** 
     * Indicates that a buffer is no longer used.
     * @param bufferHandle a byte buffer's handle.
     */
    static native void jReleaseBuffer(long bufferHandle);
}
