package com.allezo.xml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * Document bytes live in one or more buffers, tracked by parallel arrays indexed 0..numBuffers-1.
 * Reads, tokenizing and the native handle all use entry 0, which after a merge is the only buffer.
 */
public class XMLDocument {

    /**
     * 200 * 1024 = 204800 bytes, unless the property read in the static block overrides it.
     */
    private static int INPUT_BUFFER_SIZE = 200 * 1024;

    private static final int INIT_BUF_ARRAY_SIZE = 10;

    private int length = 0;

    private long docHandle = -1;
    /**
     * Handle -1 means there is no pool buffer to give back. isUserBuffers true means the caller
     * owns the buffer, and it is never released here.
     */
    private ByteBuffer[] inputBuffers = new ByteBuffer[INIT_BUF_ARRAY_SIZE];
    // raw pointer to buffer
    private long[] inputBufferHandles = new long[INIT_BUF_ARRAY_SIZE];
    private int[] inputBufStartOffsets = new int[INIT_BUF_ARRAY_SIZE];
    /**
     * A data length of -1 means the buffer's limit() marks the end of the data.
     */
    private int[] inputBufDataLengths = new int[INIT_BUF_ARRAY_SIZE];
    private boolean[] isUserBuffers = new boolean[INIT_BUF_ARRAY_SIZE];

    private int currBufIndex = -1;

    private int maxBuffers = INIT_BUF_ARRAY_SIZE;
    private int numBuffers = 0;

    private char [] charBuf = null;

    private int [] tokenLength = new int[1];
    private boolean rewindTokenBuffer = true;
    /**
     * getBuffer puts the pool handle in bufferInfo[0]. bufferInfo[1] is read as the error status
     * when it returns null.
     */
    private long[] bufferInfo = new long[2];

    private native ByteBuffer jGetNextTokenBuffer(long handle, int[] tokenLength, boolean rewind);
    private native void jDestroyDocumentHandle(long handle);
    private native long jCreateDocumentHandle(ByteBuffer[] bufArray,
        long [] handleArray, int[] offsetArray, int[] lengthArray);

    private native int jBufferGetCharArray(ByteBuffer buf, int start, char [] arr, int startOffset, int len, boolean decode);

    private static native void jMergeInputBuffers(ByteBuffer[] bufArray, int[] offsets, int[] lengths,
                                             int numBufs, ByteBuffer target);

    private static native byte[] jGetFragmentByteArray(long handle, int index);


    static {

        // Read properties for IO buffer usage here, 
        // and do this here so it's done before the XMLDocument() ctor

        String val = System.getProperty("com.allezo.xml.xmlDocument.inputBufferSize");
        if (val != null) {
            try {
                // The suffix is case-sensitive. "512K" gives 524288 bytes and "2M" gives 2097152.
                // "512k" fails to parse and the default stays.
                if (val.endsWith("K")) {
                    INPUT_BUFFER_SIZE = 1024 * Integer.parseInt(val.substring(0, val.length()-1));
                }
                else if (val.endsWith("M")) {
                    INPUT_BUFFER_SIZE = 1024 * 1024 * Integer.parseInt(val.substring(0, val.length()-1));
                }
                else {
                    INPUT_BUFFER_SIZE = Integer.parseInt(val);
                }
            }
            catch (NumberFormatException nfe) { }
        }

        // Runs after the property read and before any constructor, so the natives are linked
        // before first use.
        XMLLibLoader.load();
    }


/**
   * To allocate buffer from buffer pool. Returns null if the buffer is not
   * allocated.
   *
   *@param size size of the buffer
   *@return returns allocated buffer
   */
    public final ByteBuffer allocateInputBuffer(int size) {

        ByteBuffer buffer = XMLBufferPool.getBuffer(size, bufferInfo);
        if (buffer != null) {
            // Length -1 marks the data length as not yet known. It is taken from limit() at merge
            // or handle creation, so the limit must mark the data end by then. Not user-owned, so
            // release() returns it to the pool.
            saveBuffer(buffer, bufferInfo[0], 0, -1, false);
            return buffer;
        }

        return null;
    }


    public XMLDocument() {
    }

/**
   * The constructor supports an input stream
   *
   *@param istream inputStream from which to construct the document
   */
    public XMLDocument(InputStream istream) throws XMLDocumentException {

        int curSize = 0;

        ReadableByteChannel chan = Channels.newChannel(istream);

        // allocate input buffer
        ByteBuffer currBuf = XMLBufferPool.getBuffer(INPUT_BUFFER_SIZE, bufferInfo);
        if (currBuf == null) {
            try { chan.close(); } catch (Exception e) { }
            throw new XMLDocumentException((int) bufferInfo[1]);
        }

        int bufSize = currBuf.capacity();

        try {

            // chan.read fills currBuf up to its capacity. A full buffer is saved and reading
            // continues in a fresh one. A 450K stream with 200K buffers gives entries of 204800,
            // 204800 and 51200 bytes, later merged into one 460800-byte pool buffer.
            while ((curSize = chan.read(currBuf)) != -1) {

                length += curSize;

                // read only until buffer size but not beyond, so we know what are
                // the buffers we allocated, facilitating them to be freed at the end
                if (currBuf.position() == bufSize) {
                    // rewind leaves the limit at capacity, so a full buffer is saved with its
                    // whole capacity as its data length.
                    currBuf.rewind();
                    saveBuffer(currBuf, bufferInfo[0], 0, currBuf.limit(), false);

                    // Only the first buffer comes from the pool. Later ones are ordinary direct
                    // buffers of INPUT_BUFFER_SIZE.
                    currBuf = ByteBuffer.allocateDirect(INPUT_BUFFER_SIZE);

                    if (currBuf == null) {
                        // throw OOM
                        releaseBuffers();
                        throw new XMLDocumentException(XMLErrorCode.OUT_OF_MEMORY);
                    }
                    // not a pool buffer, so it is never released to the pool
                    bufferInfo[0] = -1;
                }
            }
        }
        catch (IOException ioe) {
            try { chan.close(); } catch (Exception e) { }
            // the current pool buffer is not saved yet, so give it back here
            if (bufferInfo[0] != -1)
                XMLBufferPool.releaseBuffer(bufferInfo[0]);
            throwIOError(ioe);
        }


        try { chan.close(); } catch (Exception e) { }

        // should not happen, but let's make sure
        if (curSize != -1) {
            length += curSize;
        }


        // Nothing was read into the last buffer, either because the stream was empty or because
        // its length was an exact multiple of the buffer size. An empty stream leaves numBuffers
        // at 0, so the merge branch below runs with a total length of 0.
        if (currBuf.position() == 0) {

            // just unmap the buffer we just acquired in a loop.
            if (bufferInfo[0] != -1)
                XMLBufferPool.releaseBuffer(bufferInfo[0]);
            currBuf = null;
        }
        else {
            // save last buffer
            currBuf.flip();
            saveBuffer(currBuf, bufferInfo[0], 0, currBuf.limit(), false);
        }

        if (numBuffers == 1) {
            inputBufDataLengths[0] = length;
        }
        else {
            //
            // merge all buffers read above into one pool buffer
            //
            try {
                mergeInputBuffers();
            }
            catch (XMLDocumentException xmlde) {
                // release the buffers read so far
                releaseBuffers();
                throw xmlde;
            }
        }

        // This constructor creates the handle at once. The buffer-taking constructors leave that
        // to getDocumentHandle() or getLength().
        docHandle = jCreateDocumentHandle(inputBuffers, inputBufferHandles,
            inputBufStartOffsets, inputBufDataLengths);
    }


/**
   * Constructs document from previously allocated buffer
   *
   *@param buffer previously allocated buffer
   *@param bufferHandle buffer handle
   *@param offset offset of the buffer
   *@param dataLength data length in the buffer
   */
    public XMLDocument(ByteBuffer buffer, long bufferHandle, int offset, int dataLength)
                                                                throws XMLDocumentException {
        saveBuffer(buffer, bufferHandle, offset, dataLength, true);
    }


    /**
     * Each array must hold at least numBufs entries. These buffers stay owned by the caller.
     */
    public XMLDocument(ByteBuffer[] buffers, long [] handles, int[] offsets, int[] dataLengths,
                                                int numBufs) throws XMLDocumentException {

        for (int i=0; i < numBufs; i++) {
            saveBuffer(buffers[i], handles[i], offsets[i], dataLengths[i], true);
        }

        //
        // No docHandle is created here; it is created on demand by
        // getDocumentHandle() or getLength().
        //
    }

/**
   * Appends previously allocated buffer to the document
   *
   *@param buffer previously allocated buffer
   *@param bufferHandle buffer handle
   *@param offset offset of the buffer
   *@param dataLength data length in the buffer
   */

    public void append(ByteBuffer buffer, long bufferHandle, int offset, int dataLength) {
        // Once a handle exists, getDocumentHandle() and getLength() return it and its length
        // unchanged, so buffers appended afterwards are not merged into it.
        saveBuffer(buffer, bufferHandle, offset, dataLength, true);
    }


/***************************************************************************
   //
   // merge buffers
   // all input buffers are copied into one pool buffer
   // numBuffers will be 1, if successful
   //
   ***************************************************************************/

    private void mergeInputBuffers() throws XMLDocumentException {

        // Sums the data lengths and fills any -1 (length not yet known, from allocateInputBuffer)
        // from limit(). 204800 + 204800 + 51200 gives 460800.
        length = 0;
        for (int i=0; i < numBuffers; i++) {
            // buffers from allocateInputBuffer have no data length yet
            if (inputBufDataLengths[i] == -1) {
                inputBufDataLengths[i] = inputBuffers[i].limit();
            }
            length +=  inputBufDataLengths[i];
        }

        ByteBuffer mergeBuf = XMLBufferPool.getBuffer(length, bufferInfo);
        if (mergeBuf == null) {
           // Nothing is released here. The stream constructor releases the buffers itself, while
           // createDocumentHandle keeps them and returns -1.
           throw new XMLDocumentException((int) bufferInfo[1]);
        }
        // merge buffers
        jMergeInputBuffers(inputBuffers, inputBufStartOffsets, inputBufDataLengths, numBuffers, mergeBuf);

        //
        // unmap old buffers
        //
        inputBufDataLengths[0] = length;
        for (int i = 0; i < numBuffers; i++) {
            // Caller-owned buffers and entries with handle -1 are never returned to the pool.
            // Every slot is cleared either way.
            if (! isUserBuffers[i] && inputBufferHandles[i] != -1) {
                XMLBufferPool.releaseBuffer(inputBufferHandles[i]);
            }
            inputBuffers[i] = null;
            inputBufferHandles[i] = -1;
        }

        inputBuffers[0] = mergeBuf;
        // save the merged buffer's handle
        inputBufferHandles[0] = bufferInfo[0];
        inputBufStartOffsets[0] = 0;
        isUserBuffers[0] = false;

        // only one buffer now
        numBuffers = 1;
    }



/**
* @return Document length
*/
    public final int getLength() {
        // length is settled only once a handle exists, so creating one here also merges the
        // buffers. A result of 0 means there were no buffers or the merge failed.
        if (docHandle != -1)
            return length;
        else {
        	long handle = createDocumentHandle();

        	if (handle != -1)
            	return length;
                else
                	return 0;
        }
    }


    /**
     * release() may run more than once. A second call finds numBuffers 0 and docHandle -1 and
     * releases nothing.
     */
    public final void finalize() {
        release();
    }

    public final void release() {

        releaseBuffers();

        if (docHandle != -1) {
            jDestroyDocumentHandle(docHandle);
            docHandle = -1;
        }
    }

    /**
    * Get document handle.
    *
    * @return document handle
    */
    public final int getDocumentHandle() {

        if (docHandle != -1) {
            return (int) docHandle;
        }
	else {
        	return (int) createDocumentHandle();
	}
    }


    //
    // initializes doc handle if not present. If document handle is non-error value,
    // it will return with buffers merged (if more then one buffer) and ready to be
    // submitted for tokenization
    //
    private long createDocumentHandle() {

        // With no buffers, -1 is returned and docHandle stays -1.
        if (numBuffers > 0) {

            if (numBuffers == 1) {
                if (inputBufDataLengths[0] == -1) {
                    inputBufDataLengths[0] = inputBuffers[0].limit();
                    length =  inputBufDataLengths[0];
                }
                else
                    length =  inputBufDataLengths[0];
            }
            else {
                try {
                    mergeInputBuffers();
                }
                catch (XMLDocumentException xmlde) {
                    // Failure shows only as -1. The buffers stay and docHandle stays -1, so a
                    // later call tries the merge again.
                    return -1;
                }
            }

            docHandle = jCreateDocumentHandle(inputBuffers, inputBufferHandles,
                inputBufStartOffsets, inputBufDataLengths);

            return docHandle;
        }
        else
            return -1;
    }


    /**
    * Get document in Java char representation (UTF-16).
    * 
    * The notes in getDocumentSubstring apply.
    *
    */
    public final char [] getDocumentCharArray(int off, int len) {

        // charBuf is reused and grown, never shrunk, with a minimum of 512 chars. The returned
        // array is overwritten by the next call and may be longer than len.
        if (charBuf == null || charBuf.length < len) {
            // make it min 512
            if (len < 512)
                charBuf = new char[512];
            else
                charBuf = new char[len];
        }

        if (len != 0) {
            jBufferGetCharArray(inputBuffers[0], inputBufStartOffsets[0], charBuf, off, len, false);
        }

        return charBuf;
    }



    private int getDocumentCharArrayLength(int off, int len, boolean preserveUnmappableChars) {

        if (charBuf == null || charBuf.length < len) {
            // make it min 512
            if (len < 512)
                charBuf = new char[512];
            else
                charBuf = new char[len];
        }

        int n = len;

        // With len 0 the native call is skipped and 0 is returned.
        if (len != 0) {
            n = jBufferGetCharArray(inputBuffers[0], inputBufStartOffsets[0], charBuf, off,
                len, preserveUnmappableChars);
        }

        return n;

    }



    /**
    * Get substring of document as a Java String
    * 
    * Note: The bytes in the document (which are correct according to the 
    * specified XML encoding) may need to be mapped into Java UTF-16. If the
    * document encoding is single byte (e.g. US-ASCII, ISO-8859-1), or UTF-16,
    * the bytes from the document are directly copied into characters in the string.
    *
    * For all other encodings, correct translation is performed, however it is 
    * not guaranteed that the Java Charset for the document encoding is 1 to 1 with
    * UTF-16.
    * 
    * @param off Offset in the document in single byte character sets, and in characters in otherwise
    * @param len Length in the document in single byte character sets and in characters in otherwise
    */
    public final String getDocumentSubstring(int off, int len) {

        int n = getDocumentCharArrayLength(off, len, false);

        // The string is bounded by n, the count returned by the native copy, not by len.
        return new String(charBuf, 0, n);
    }


    /**
    * Get substring of document as a Java String
    * 
    *@param preserveUnmappableChars For any character in the document that can't be correctly mapped into Java's UTF-16,
    * if the preserveUnmappableChars is set to true, a 1-1 mapping of the single bytes in the document into the String is
    * done where each byte becomes a Java character. This is only applicable for the case where the Java character set
    * to represent the document encoding is not 1-1 with UTF-16.
    */

    public final String getDocumentSubstring(int off, int len, boolean preserveUnmappableChars) {

        int n = getDocumentCharArrayLength(off, len, preserveUnmappableChars);

        return new String(charBuf, 0, n);
    }

    /**
    * Get substring of document in characters (single or multibyte) in their 
    * unmapped form in the byte[]
    * 
    * @param off Offset in the document in single byte character sets, and in characters in otherwise
    * @param len Length in the document in single byte character sets and in characters in otherwise
    */
    public final byte[] getDocumentBytes(int off, int len) {

        // The offset is relative to the buffer's start offset. This moves the buffer position, and
        // a range beyond the buffer returns null instead of throwing.
        byte[] buf = new byte[len];
        try {
            inputBuffers[0].position(off + inputBufStartOffsets[0]);
            inputBuffers[0].get(buf, 0, len);
        }
        catch (Exception e) {
            return null;
        }

        return buf;
    }


    /**
    * Get fragment as byte[]
    *
    * @param index Id of the fragment (result number)
    * @return returns bytes message
    */

    public final byte[] getFragmentByteArray(int index) {
        return jGetFragmentByteArray(getDocumentHandle(), index);
    }



    
    /**
    * Get the next token buffer after doing tokenization, as an IntBuffer
    * in native byte order, or null if there is none.
    */
    public final IntBuffer getNextTokenBuffer() {

        ByteBuffer buffer = jGetNextTokenBuffer(getDocumentHandle(), tokenLength, rewindTokenBuffer);
        rewindTokenBuffer = true;

        if (buffer != null) {

            buffer.position(0);
            // tokenLength is in bytes, and the int view gets limit/4 entries, so 4096 bytes give
            // 1024 ints. The order is set before asIntBuffer because the view takes the order the
            // buffer has at that moment.
            buffer.limit(tokenLength[0]);
            buffer.order(ByteOrder.nativeOrder());
            return buffer.asIntBuffer();
        }
        else
            return null;
    }




/***************************************************************************
   //
   // Private methods
   //
   ***************************************************************************/

/**
   * This method saves the buffer so that we can unmap the buffer on release
   * or merge logic (for multiple buffers) would allocate a consolidated
   * buffer, copy data into it and unmap the individual buffers.
   */
   
    private void saveBuffer(ByteBuffer buffer, long handle, int offset, int dataLength, boolean isUser) {

        // All five arrays grow together by 10 (10, 20, 30, ...) so that entries stay aligned by
        // index.
        if (numBuffers == maxBuffers) {

            maxBuffers += INIT_BUF_ARRAY_SIZE;

            long [] newHandles = new long[maxBuffers];
            ByteBuffer [] newBufs     = new ByteBuffer[maxBuffers];
            int [] newStartOff   = new int[maxBuffers];
            int [] newDataLength   = new int[maxBuffers];
            boolean [] newUserBufFlags   = new boolean[maxBuffers];

            System.arraycopy(inputBufferHandles, 0, newHandles, 0, numBuffers);
            System.arraycopy(inputBuffers, 0, newBufs, 0, numBuffers);
            System.arraycopy(inputBufStartOffsets, 0, newStartOff, 0, numBuffers);
            System.arraycopy(inputBufDataLengths, 0, newDataLength, 0, numBuffers);
            System.arraycopy(isUserBuffers, 0, newUserBufFlags, 0, numBuffers);

            inputBufferHandles = newHandles;
            inputBuffers = newBufs;
            inputBufStartOffsets = newStartOff;
            inputBufDataLengths = newDataLength;
            isUserBuffers = newUserBufFlags;
        }

        inputBufferHandles[numBuffers] = handle;
        inputBuffers[numBuffers] = buffer;
        inputBufStartOffsets[numBuffers] = offset;
        inputBufDataLengths[numBuffers] = dataLength;
        isUserBuffers[numBuffers++] = isUser;
    }


    private void releaseBuffers() {

        for (int i = 0; i < numBuffers; i++) {
            if (! isUserBuffers[i] && inputBufferHandles[i] != -1) {
                XMLBufferPool.releaseBuffer(inputBufferHandles[i]);
            }
        }

        inputBuffers = null;
        inputBufferHandles = null;
        inputBufStartOffsets = null;
        inputBufDataLengths = null;
        isUserBuffers = null;

        numBuffers = 0;
        length = 0;
    }


    /**
     * Always throws after releasing the buffers, so the stream constructor never continues past an
     * I/O error.
     */
    private void throwIOError(IOException ioe) throws XMLDocumentException {
        // clean up any input buffers
        releaseBuffers();
        XMLDocumentException xmlde = new XMLDocumentException(XMLErrorCode.IO_ERROR);
        xmlde.initCause(ioe);
        throw xmlde;
    }

}
