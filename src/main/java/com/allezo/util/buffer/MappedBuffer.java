package com.allezo.util.buffer;

import com.allezo.xml.XMLLibLoader;

import java.nio.ByteBuffer;

/**
 * Static-only front over a native buffer pool; the private constructor prevents instances.
 */
public class MappedBuffer {
    
    static {
        XMLLibLoader.load();
    }
            
    /**
     * The native side fills refArr with reference information for the buffer it returns.
     */
    private static final native ByteBuffer jGetBuffer(int size, long[] refArr);

    private static final native void jReleaseBuffer(long bufId, ByteBuffer bb);
    
    private static final native void jIncrementRefCount(long bufId);
    
    private static final native void jDecrementRefCount(long bufId);
    
    private static final native int jGetRefCount(long bufId);
    
    private MappedBuffer() {
    }			
    
    /** Returns a direct ByteBuffer of the specified size obtained
     * from the native buffer pool.
     *
     * @param size the requested capacity of the ByteBuffer
     * @param refArr array that receives the native reference information
     * for the ByteBuffer.
     *
     * @return a direct ByteBuffer.
     */
    public static final ByteBuffer getBuffer(int size, long[] refArr) {
        return jGetBuffer(size,refArr);
    }
    
    /** Returns the buffer to the native buffer pool.
     */
    public static final void releaseBuffer(long rtbuf, ByteBuffer b) {
        // Both the native reference and the buffer itself are handed straight to native code.
        jReleaseBuffer(rtbuf,b);
    }
    
    /**
     * Reference counts live in native code, keyed by the given reference; these methods only
     * forward to it.
     */
    public static final void incrementRefCount(long rtbuf) {
        jIncrementRefCount(rtbuf);
    }
    
    public static final void decrementRefCount(long rtbuf) {
        jDecrementRefCount(rtbuf);
    }
    
    public static final int getRefCount(long rtbuf) {
        return jGetRefCount(rtbuf);
    }

}
