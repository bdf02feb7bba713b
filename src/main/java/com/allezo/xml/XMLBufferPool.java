package com.allezo.xml;

import java.nio.ByteBuffer;

/**
* Used by the application to get a buffer from the driver's buffer pool.
* You can allocate your own direct ByteBuffers or call the driver to
* allocate one.
*
*/

public class XMLBufferPool {
  

/* Here to load this first if a class refers to this, so the
   library is loaded soon enough */
   
    static {
        // Loading in the static block links getBuffer and releaseBuffer before their first call,
        // even if no XMLDocument has been created.
        XMLLibLoader.load();
    }


    /**
     * Get a buffer from the driver's buffer pool. The buffer size
     * is passed in. 
     *
     *@param bufferSize size of the buffer
     *@param handle buffer handle
     *@return returns byte buffer or null if fails to get a buffer
     */
    public static native ByteBuffer getBuffer(int bufferSize, long [] handle);

    
    /**
     * This can be used by the user to release the buffer to the driver's
     * buffer pool.
     *
     *@param handle buffer handle
     */
    public static native void releaseBuffer(long handle);
    
    
    
}
