package com.allezo.xml.rax;

import com.allezo.io.FileUtil;
import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.rax.token.ByteTokenList;
import com.allezo.xml.rax.token.CharTokenList;
import com.allezo.xml.rax.token.XmlTokenList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

/**
 * Represents an XML Document consisting of a buffer of XML bytes and a native document handle.
 * <p>
 * The document is tokenized on creation. Once an RaxDocument is released (via release()),
 * the native document handle is destroyed.
 */
public class RaxDocument {
    /**
     * Slot indices into the statistics array filled by jTokenize; the order has to match the
     * native layout, and STAT_SIZE is the array length.
     */
    private final static int STAT_ELEMENT_COUNT = 0;
    private final static int STAT_ATTRIBUTE_COUNT = 1;
    private final static int STAT_NAMESPACEDECL_COUNT = 2;
    private final static int STAT_DEFAULTNAMESPACE_DECL_COUNT = 3;
    private final static int STAT_MAX_ELEMENT_DEPTH = 4;
    private final static int STAT_MAX_ATTR_PER_ELEMENT = 5;
    private final static int STAT_MAX_NSDECL_PER_ELEMENT = 6;
    private final static int STAT_ELEMENT_WITH_ATTR_COUNT = 7;
    private final static int STAT_ELEMENTS_WITH_NSDECL_COUNT = 8;
    private final static int STAT_ENTITYREF_COUNT = 9;
    private final static int STAT_TEXTNODE_COUNT = 10;
    private final static int STAT_CHARREF_COUNT = 11;
    private final static int STAT_HAS_CARRIAGERETURNS = 12;
    private final static int STAT_HAS_ENTITY_DECLS = 13;
    private final static int STAT_HAS_COMMENTS = 14;
    private final static int STAT_HAS_PI = 15;
    private final static int STAT_SIZE = 16;

    /** Constant for assume all ascii. */
    public final static int ALL_ASCII_ASSUME_NO = 0;
    /** Constant for all ascii computed in C. */
    public final static int ALL_ASCII_CONVERT_IN_C = 1;
    /** Constant for all ascii copy and computed in Java. */
    public final static int ALL_ASCII_CONVERT_IN_JAVA = 2;
    /**
     * Static, so it applies to every document. It is read only when a char token list is first
     * built.
     */
    private static int assumeAllAscii_ = ALL_ASCII_ASSUME_NO;

    /**
     * Sets how to get character data.
     * <p>
     * There are three possibilities:
     * <dl>
     * <dt>ALL_ASCII_ASSUME_NO</dt><dd>no assumption that all data is ascii</dd>
     * <dt>ALL_ASCII_CONVERT_IN_C</dt><dd>assumption that all data is ascii - conversion done in C</dd>
     * <dt>ALL_ASCII_CONVERT_IN_JAVA</dt><dd>assumption that all data is ascii - conversion done in Java</dd>
     * </dl>
     * Default value is ALL_ASCII_ASSUME_NO.
     * <p>
     * Setting the system property "allezo.assumeAllAscii" to "true" selects ALL_ASCII_CONVERT_IN_C.
     * @param assumeAllAscii All_Ascii flag.
     */
    public static void assumeAllAscii(int assumeAllAscii) { assumeAllAscii_ = assumeAllAscii; }


    /**
     * Bit flags in release_: BUFFER means the RaxBuffer is released with the document, DOCHANDLE
     * means the native handle is destroyed. RELEASE_NONE owns neither.
     */
    private static final int RELEASE_NONE = 0;
    private static final int RELEASE_BUFFER = 1;
    private static final int RELEASE_DOCHANDLE = 2;
    /**
     * Zero marks "no document handle": never created, already released, or creation failed.
     */
    private static final long NULL_DOC_HANDLE = 0;
    private static final int INIT_BUF_ARRAY_SIZE = 10;
    private static final int INPUT_BUFFER_SIZE;
    static {
        // Default of 200 KiB, 204800 bytes.
        int inputBufferSize = 200*1024;
        String inputBufferSizeString = System.getProperty("com.allezo.xml.XmlData.inputBufferSize");
        if (inputBufferSizeString != null) {
            try {
                int multiplier = 1;
                // Only an upper-case suffix is recognised. "512K" gives 524288 and "2M" gives
                // 2097152; "4096" is taken as bytes. A value such as "512k" fails parseInt and
                // keeps the default.
                if (inputBufferSizeString.endsWith("K")) {
                    multiplier = 1024;
                } else if (inputBufferSizeString.endsWith("M")) {
                    multiplier = 1024 * 1024;
                }
                if (multiplier != 1) {
                    inputBufferSizeString =
                        inputBufferSizeString.substring(0, inputBufferSizeString.length() - 1);
                }
                inputBufferSize = Integer.parseInt(inputBufferSizeString) * multiplier;
            } catch (Exception e) {
                // Keep the default size on a malformed value.
            }
        }
        // Fixed once at class initialisation; later changes to the property have no effect.
        INPUT_BUFFER_SIZE = inputBufferSize;

        // To enable assumeAllAscii, set system property allezo.assumeAllAscii.
        String assumeAllAscii = System.getProperty("allezo.assumeAllAscii");
        // Only the exact string "true" enables it; any other value keeps the default.
        if ("true".equals(assumeAllAscii))
            assumeAllAscii(ALL_ASCII_CONVERT_IN_C);

        // Make sure libraries are loaded.
        RaxLibLoader.load(); 
    }

    private long handle_ = NULL_DOC_HANDLE;
    private RaxBuffer xmlBuffer_;
    private int release_ = RELEASE_NONE;
    private Boolean isValid_;
    private ByteTokenList byteTokenList_;
    private CharTokenList charTokenList_;
    private Boolean isAllAscii_;
    private RaxStatistics statistics_;

    /**
     * Creates an RaxDocument from a filename. 
     * @param fileName The filename of the file to be used as an XMLdocument.
     * @throws XmlParseException If the document could not be created or tokenized.
     * @throws IOException If an I/O related error occurs
     */
    public RaxDocument(String fileName) throws XmlParseException, IOException {
        this(new File(fileName));
    }

    /**
     * Creates an RaxDocument from a file.
     * @param file The File which contains the XML document.
     * @throws XmlParseException If the document could not be created or tokenized.
     * @throws IOException If an I/O related error occurs
     */
    public RaxDocument(File file) throws XmlParseException, IOException {
        init(RaxBufferPool.getBuffer(file), true);
    }

    /**
     * Creates a RaxDocument based on the specified InputStream.
     * The data is read into buffers of the configured input buffer size, which are
     * merged into a single RaxBuffer if more than one is needed.
     * @param in InputStream from which to read the xml input data.
     * @throws XmlParseException If the document could not be created or tokenized.
     * @throws IOException If an I/O related error occurs
     */
    public RaxDocument(InputStream in) throws IOException, XmlParseException, XmlConfigException {
        RaxBuffer xmlBuffer;
        ArrayList rbList = new ArrayList();
        try {
            // The first buffer comes from the pool. Overflow buffers are unpooled direct buffers
            // of the same size.
            xmlBuffer = RaxBufferPool.getBuffer(INPUT_BUFFER_SIZE);
            ByteBuffer byteBuffer = xmlBuffer.getByteBuffer();
            ReadableByteChannel rbc = Channels.newChannel(in);
            rbList.add(xmlBuffer);
            try {
                int numBytesRead = 0;
                while (true) {
                    // read() returns 0 on a full buffer and -1 at end of stream. Either way
                    // control falls through to the capacity check.
                    if ((numBytesRead = rbc.read(byteBuffer)) > 0)
                        continue;
                    // A buffer that is not full at this point means the stream is exhausted.
                    if (byteBuffer.position() != byteBuffer.capacity())
                        break;
                    // Need another buffer
                    byteBuffer.flip();
                    xmlBuffer = new RaxBuffer(INPUT_BUFFER_SIZE);
                    byteBuffer = xmlBuffer.getByteBuffer();
                    rbList.add(xmlBuffer);
                }
                // If the stream ended exactly at a buffer boundary, the last buffer is empty and
                // is dropped. An empty stream drops even the first buffer, which leaves the list
                // empty and takes the merge path with a total of 0.
                if (byteBuffer.position() == 0) {   // Don't need this last (new) buffer.
                    xmlBuffer.release();
                    rbList.remove(rbList.size() - 1);
                }
                // Sets the last buffer's limit to the bytes actually read.
                byteBuffer.flip();
            } finally {
                rbc.close();
            }

            if (rbList.size() == 1) {
                xmlBuffer = (RaxBuffer) rbList.get(0);
                // Cleared so the finally block does not release the buffer that the document now
                // owns.
                rbList.clear();
            }
            else {  // Merge
                // The data is copied into a new pooled buffer; the partial buffers stay in the
                // list and are released below.
                xmlBuffer = mergeRaxBuffers(toRaxBufferArray(rbList));
            }
            // If there are multiple buffers, use the merged buffer.
            init(xmlBuffer, true);
        } finally {
            // Runs on success and failure alike, so only the buffer handed to init survives this
            // constructor.
            releaseRaxBuffers(toRaxBufferArray(rbList));
        }
    }

    /**
     * Creates an RaxDocument from an array of bytes.
     * Initializes this document's underlying byte buffer with the given array of bytes.
     * @param bytes An array of bytes to be used as an XML document. 
     * @throws XmlParseException If the document could not be created or tokenized.
     */
    public RaxDocument(byte[] bytes) throws XmlParseException, XmlConfigException {
        this(bytes, 0, bytes.length);
    }

    /**
     * Creates an RaxDocument from an array of bytes.
     * Initializes this document's underlying byte buffer with the given array of bytes.
     * @param bytes An array of bytes to be used as an XML document.
     * @param offset The offset within the array of the first byte to be read.
     * @param length The number of bytes to be read from the given array. 
     * @throws XmlParseException If the document could not be created or tokenized.
     */
    public RaxDocument(byte[] bytes, int offset, int length) throws XmlParseException, XmlConfigException {
        init(RaxBufferPool.getBuffer(bytes, offset, length), true);
    }

    /**
     * Creates an RaxDocument from a given Rax Buffer.
     * @param buf Input xml buffer.
     * @param isPooled Whether the buffer is released together with this document. 
     * @throws XmlParseException If the document could not be created or tokenized.
     */
    public RaxDocument(RaxBuffer buf, boolean isPooled) throws XmlParseException {
        init(buf, isPooled);
    }

    /**
     * Creates an RaxDocument from an array of RaxBuffers.
     * @param buf Array of RaxBuffers containing xml data to be used.
     * @throws XmlParseException If the document could not be created or tokenized.
     */
    public RaxDocument(RaxBuffer[] buf) throws XmlParseException, XmlConfigException {
        if (buf == null)
            throw new IllegalArgumentException("buffers are null");        
        // The given buffers are only read; this constructor never releases them.
        RaxBuffer xmlBuffer = mergeRaxBuffers(buf);
        init(xmlBuffer, true);
    }

    /**
     * Creates an RaxDocument from a native buffer handle. The buffer
     * is not released by this document.
     * @param bufferHandle Handle to native heap based byte buffer.
     * @param bufferSize size of the buffer.
     * @throws XmlParseException If the document could not be created or tokenized.
     */
    private RaxDocument(long bufferHandle, int bufferSize) throws XmlParseException {
        RaxBuffer rb = RaxBufferPool.getBufferForHandle(bufferHandle, bufferSize);
        if (rb == null) {
            // Same code init uses when the native document handle cannot be created.
            throw RaxErrorCode.createXmlParseException(RaxErrorCode.OUT_OF_MEMORY);
        }
        init(rb, false);       
    }

    /**
     * Creates a document from given buffer handle and existing document
     * handle. Neither is released by this document.
     * @param bufferHandle Handle to native heap based byte buffer
     * @param bufferSize size of the buffer
     * @param docHandle handle to a already existing document handle
     * @throws XmlParseException If the document could not be created or tokenized.
     */
    private RaxDocument(long bufferHandle, int bufferSize, long docHandle) throws XmlParseException {
        this.xmlBuffer_ = RaxBufferPool.getBufferForHandle(bufferHandle, bufferSize);
        if (xmlBuffer_ == null) {
            throw RaxErrorCode.createXmlParseException(RaxErrorCode.OUT_OF_MEMORY);
        }
        // This document neither destroys docHandle nor returns the buffer; both stay owned by the
        // caller.
        release_ = RELEASE_NONE;
        this.handle_ = docHandle;
        // Tokenizes again on the existing handle to rebuild the statistics.
        tokenize();
    }

    private void init(RaxBuffer xmlBuffer, boolean isPoolAlloc) throws XmlParseException {
        if (xmlBuffer == null)
            throw new IllegalArgumentException("buffer is null");        
        try {
            this.xmlBuffer_ = xmlBuffer;
            ByteBuffer bb = xmlBuffer.getByteBuffer();
            // Set before anything can throw, so the release() in the catch frees exactly what this
            // document took over. A caller that passed isPoolAlloc=true must not release the
            // buffer after a failure.
            release_ = RELEASE_DOCHANDLE;
            if (isPoolAlloc)
                release_ |= RELEASE_BUFFER;
            // An empty buffer is rejected before any native call; at this point handle_ is still
            // NULL_DOC_HANDLE.
            if (bb.limit() == 0) {
                throw RaxErrorCode.createXmlParseException(RaxErrorCode.FILE_TOO_SMALL);
            }
            // The whole buffer is parsed, from offset 0 up to its limit.
            handle_ = jCreateDocumentHandle(bb, xmlBuffer.getHandle(), 0, xmlBuffer.limit());
            if (handle_ == NULL_DOC_HANDLE) {
                throw RaxErrorCode.createXmlParseException(RaxErrorCode.OUT_OF_MEMORY);
            }
            tokenize();
        } catch (XmlParseException pe) {
            release();
            throw pe;
        } catch (RuntimeException re) {
            release();
            throw re;
        }
    }

    private void tokenize() throws XmlParseException {
        int[] statistics = new int[STAT_SIZE];
        // Three 8-byte values, 24 bytes in all, handed unchanged to RaxStatistics.
        byte[] hashValues = new byte[3 * 8];
        int r = jTokenize(handle_, false, true, statistics, hashValues);
        // 0 means success; any other value is an error code turned into an exception.
        if (r == 0) {
            statistics_ = new RaxStatistics(
                     statistics[STAT_ELEMENT_COUNT],
                     statistics[STAT_ATTRIBUTE_COUNT],
                     statistics[STAT_NAMESPACEDECL_COUNT],
                     statistics[STAT_DEFAULTNAMESPACE_DECL_COUNT],
                     statistics[STAT_MAX_ELEMENT_DEPTH],
                     statistics[STAT_MAX_ATTR_PER_ELEMENT],
                     statistics[STAT_MAX_NSDECL_PER_ELEMENT],
                     statistics[STAT_ELEMENT_WITH_ATTR_COUNT],
                     statistics[STAT_ELEMENTS_WITH_NSDECL_COUNT],
                     statistics[STAT_ENTITYREF_COUNT],
                     statistics[STAT_TEXTNODE_COUNT],
                     statistics[STAT_CHARREF_COUNT],
                     statistics[STAT_HAS_CARRIAGERETURNS] != 0,
                     statistics[STAT_HAS_ENTITY_DECLS] != 0,
                     statistics[STAT_HAS_COMMENTS] != 0,
                     statistics[STAT_HAS_PI] != 0,
                     hashValues);
        } else {
            throw RaxErrorCode.createXmlParseException(r);
        }
   }

    private RaxBuffer mergeRaxBuffers(RaxBuffer[] raxBuffers) throws XmlParseException {
        int rbCount = raxBuffers.length;
        int totalDataSize = 0;

        ByteBuffer[] inputBufferArray = new ByteBuffer[rbCount];
        int[] inputBufferStartArray = new int[rbCount];
        int[] inputBufferLengthArray = new int[rbCount];

        for (int i = 0; i < rbCount; i++) {
            ByteBuffer byteBuffer = raxBuffers[i].getByteBuffer();
            // rewind() resets the position but keeps the limit, which is the amount of data taken
            // from each buffer.
            byteBuffer.rewind();  // Set the pointer at the beginning of ByteBuffer
            inputBufferArray[i] = byteBuffer;
            inputBufferStartArray[i] = 0;
            inputBufferLengthArray[i] = byteBuffer.limit();
            // Example: two full default buffers and a third holding 1000 bytes give 204800 +
            // 204800 + 1000 = 410600.
            totalDataSize += inputBufferLengthArray[i];
        }
        RaxBuffer newBuffer = RaxBufferPool.getBuffer(totalDataSize);
        jMergeInputBuffers(inputBufferArray, inputBufferStartArray, inputBufferLengthArray, rbCount,
                           newBuffer.getByteBuffer());
        // Sets the limit to the merged length, so init and getLength see exactly the copied data.
        newBuffer.getByteBuffer().limit(totalDataSize);

        return newBuffer;
    }

    /**
     * A route for creating documents.
     * This will unwrap the supplied XmlSource and return an RaxDocument.
     * <p>Will return null if it doesn't know how to handle the XmlSource.
     * @param source The source containing the data to use to create the
     * document.
     * @return The created document.
     * @throws IOException If an I/O related error occurs
     * @throws XmlParseException If the document could not be created or tokenized.
     */
    public static RaxDocument createDocument(XmlSource source) throws IOException, XmlParseException, XmlConfigException {
        Object o = source.getData();
        if (o != null) {
            // The same instance is returned, not a copy; releasing it affects every holder of that
            // source.
            if (source.getData() instanceof RaxDocument) {
                return (RaxDocument) source.getData();
            } else if (source.getData() instanceof RaxBuffer) {
                return new RaxDocument((RaxBuffer) source.getData(), false);
            } else
                return null; // Don't know how to handle.
        } else if (source.getBytes() != null) {
            return new RaxDocument(source.getBytes());
        } else if (source.getFile() != null) {
            return new RaxDocument(source.getFile());
        } else if (source.getInputStream() != null) {
            return new RaxDocument(source.getInputStream());
        } else if (source.getReader() != null) {
            // Reader input is encoded to UTF-8 in memory first; flush() is needed so the writer's
            // buffered chars reach bos.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
            FileUtil.copy(source.getReader(), osw);
            osw.flush();
            return new RaxDocument(bos.toByteArray());
        } else {
            // Last resort; a null stream ends in a null result.
            InputStream is = source.openInputStream();
            if (is != null)
                return new RaxDocument(is);
        }
        return null;
    }    

    /**
     * Releases resources.
     */
    public final void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /** 
     * Releases memory structures used by this document.
     */
    public final void release() {        
        try {
            // Token lists are dropped first; they refer to this document's data.
            charTokenList_ = null;
            byteTokenList_ = null;
            if (xmlBuffer_ != null) {
                // The field is cleared before release, so a repeated call skips this block.
                RaxBuffer buffer = xmlBuffer_;
                xmlBuffer_ = null;
                
                if ((release_ & RELEASE_BUFFER) > 0) {
                    buffer.release();
                }                
            }
        } finally {
            // In finally, so the native handle is destroyed even if the buffer release throws.
            if (handle_ != NULL_DOC_HANDLE) {
                long h = handle_;
                // Cleared before the native call, so a second release() or the finalizer never
                // destroys the handle twice.
                handle_ = NULL_DOC_HANDLE;
                if ((release_ & RELEASE_DOCHANDLE) > 0) {
                    jDestroyDocumentHandle(h);
                }
            }
        }
    }
    
    private void releaseRaxBuffers(RaxBuffer[] buffers) {
        for (int i = 0; i < buffers.length; i++) {
            // For unpooled buffers this only drops the Java reference.
            buffers[i].release();
        }
    }
    
    private RaxBuffer[] toRaxBufferArray(ArrayList list) {
        return (RaxBuffer[]) list.toArray(new RaxBuffer[list.size()]);
    }
    
    /**
     * Returns an internal handle for this document
     */
    public final long getHandle() {
        if (handle_ == NULL_DOC_HANDLE) 
            throw new IllegalStateException("document already released");
        return handle_;
    }

    /**
     * Indicates if this document has been released.
     * @return true or false, based on if this document has been released or not.
     */
    public boolean isReleased() {
    	// Based only on the handle; a document built with RELEASE_NONE also reports released once
    	// release() has run.
    	return (handle_ == NULL_DOC_HANDLE);
    }

    /**
     * This method returns Boolean.TRUE if the document is all ASCII, Boolean.FALSE
     * if document is not all ASCII and null if no information is available.
     *  
     * @return status of document    
     */
    public Boolean isAllAscii() {
    	// Stays null until a char token list has been built by the native path; the Java
    	// conversion path never sets it.
    	return isAllAscii_;
    }
    
    /**
     * Returns the length in bytes of the underlying buffer.
     *  
     * @return the length, in bytes, of the underlying buffer
     */
    public final int getLength() { 
        // Must not be called after release(), since xmlBuffer_ is then null.
        return xmlBuffer_.limit(); 
    }
        
    /**
     * Returns the XmlTokenList representing this buffer: the char token list
     * if one was created, otherwise the byte token list.
     * @return The XmlTokenList object.
     */
    public XmlTokenList getTokenList() {
        // Once a char token list exists it takes precedence over the byte token list.
        if (charTokenList_ != null) {
            return charTokenList_;
        }
        return getByteTokenList();
    }

    /**
     * Returns the ByteTokenList representing this buffer.
     * @return The ByteTokenList object.
     */
    public ByteTokenList getByteTokenList() {
        if (byteTokenList_ == null)
            initByteTokenList();
        return byteTokenList_;
    }

    private synchronized void initByteTokenList() {
        // Checked again under the lock, because getByteTokenList tests the field without
        // synchronising.
        if (byteTokenList_ != null)
            return;

        int[] byteTokenArray;
        // With all-ASCII data each byte maps to one char, so the char token offsets can serve as
        // byte token offsets.
        if (charTokenList_ != null && isAllAscii_ != null && isAllAscii_.booleanValue()) {
            byteTokenArray = charTokenList_.getTokenBuffer();
        } else {
            byteTokenArray = jGetByteTokenBuffer(getHandle());
        }
        byteTokenList_ = new ByteTokenList(this, byteTokenArray);
    }

    /**
     * Returns the CharTokenList representing this buffer.
     * The method creates a CharTokenList object, if needed.
     *  
     * @return The CharTokenList object.
     */
    public CharTokenList getCharTokenList() {
        if (charTokenList_ == null)
            initCharTokenList();
        return charTokenList_;
    }
    
    private synchronized void initCharTokenList() {
        if (charTokenList_ != null)
            return;

        char[] charBufferArray = null;
        int[] charTokenBuffer = null;
        int length;

        // The native path also reports whether the data is all ASCII; with CONVERT_IN_C it is told
        // to treat the data as ASCII.
        if (assumeAllAscii_ != ALL_ASCII_CONVERT_IN_JAVA) {
            char[][] charBufferArrayResult = new char[1][];
            int[][] charTokenBufferResult = new int[1][];
            boolean[] isAllAsciiResult = new boolean[1];

            length = 
                jGetCharBuffers(getHandle(), (assumeAllAscii_ == ALL_ASCII_CONVERT_IN_C),
                                charBufferArrayResult, charTokenBufferResult, isAllAsciiResult);
            isAllAscii_ = isAllAsciiResult[0] ? Boolean.TRUE : Boolean.FALSE;
            charBufferArray = charBufferArrayResult[0];
            charTokenBuffer = charTokenBufferResult[0];
        } else {
            ByteBuffer byteBuffer = xmlBuffer_.getByteBuffer();
            length = byteBuffer.limit();
            charBufferArray = new char[length];
            // Each byte is cast to char, which gives the right character only for bytes 0–127.
            for (int i = 0; i < length; ++i) {
                charBufferArray[i] = (char)byteBuffer.get(i);
            }
        }

        // No char-specific token buffer, either from the Java path or from the native call: the
        // byte token buffer is reused, from the existing list if there is one.
        if (charTokenBuffer == null) {
            if (byteTokenList_ != null)
                charTokenBuffer = byteTokenList_.getTokenBuffer();
            else
                charTokenBuffer = jGetByteTokenBuffer(getHandle());
        }

        charTokenList_ = new CharTokenList(charTokenBuffer, charBufferArray, length);
    }

    /**
     * Performs the given XML document's validation.
     * 
     * @exception XmlException
     *                If an error occurred while trying to validate the XML
     *                document.
     * @return true if the document is valid, returns false in case of an
     *         invalid document. Otherwise an XmlException is thrown.
     */
    public boolean validate() throws XmlException {
        // Only the two definite outcomes are cached; an error result is not, so a later call
        // retries the native validation.
        if (isValid_ == null) {
            int result = jValidateDocument(getHandle());
            if (result == 0) {
                isValid_ = Boolean.TRUE;
            } else if (result == 1008) {
                isValid_ = Boolean.FALSE;                
            } else {    // Error.
                throw RaxErrorCode.createXmlException(result);
            }            
        }
        return isValid_.booleanValue();
    }

    /**
     * Copies bytes of the document into a byte array, starting at array
     * index 0. No conversion is performed.
     * 
     * @param byteOffset
     *            offset of the first byte in the document.
     * @param byteLength
     *            number of bytes to copy.
     * @param result
     *            byte array to receive the bytes. Its length must
     *            be >= byteLength.
     */
    public final void getDocumentBytes(int byteOffset,
                                       int byteLength, byte[] result) {
        ByteBuffer buffer = xmlBuffer_.getByteBuffer();
        // Moves the shared buffer's position, which is left at byteOffset + byteLength. The range
        // must lie within the limit and result must hold byteLength bytes, or the ByteBuffer call
        // throws.
        buffer.position(byteOffset);
        buffer.get(result, 0, byteLength);
    }

    /**
     * Obtains the range of bytes as a byte array from a given document
     * 
     * @param byteOffset
     *            Offset of the first byte in the document.
     * @param byteLength
     *            Number of the bytes to copy.
     * @return the bytes as a byte array.
     */
    public final byte[] getDocumentBytes(int byteOffset,
                                         int byteLength) {
        byte[] result = new byte[byteLength];
        getDocumentBytes(byteOffset, byteLength, result);
        return result;

    }

    /**
     * Obtains the array of bytes representing the complete document.
     * 
     * @return the document as a byte array.
     */
    public final byte[] getDocumentBytes() {
        // The whole document in UTF-8, the bytes that the byte token list counts.
        return jGetByteDocumentBuffer(getHandle());
    }

    /**
     * Returns document statistics.
     * 
     * @return the document statistics
     */
    public RaxStatistics getStatistics() {
        // Set by tokenize, so it is non-null for any document whose construction succeeded.
        return statistics_;
    }

    // Native methods

    private native void jDestroyDocumentHandle(long handle);

    private native long jCreateDocumentHandle(ByteBuffer byteBuffer,
                                              long byteBufferHandle, int byteOffset, int byteLength);

    private static native void jMergeInputBuffers(ByteBuffer[] byteBufferArray,
                                                  int[] byteOffsetArray, int[] byteLengthArray, int bufferCount,
                                                  ByteBuffer newByteBuffer);

    private static native int jTokenize(long handle, boolean hasCrLfCrCrLf, boolean hasStatistics,
                                        int[] statisticsArray, byte[] documentHashArray);

    private static native int jValidateDocument(long handle);

    private static native int jGetCharBuffers(long handle,
                                              boolean isAsciiData, char[][] charBufferArray,
                                              int[][] charTokenArray,
                                              boolean[] isAllAscii);
        
    private native int[] jGetByteTokenBuffer(long handle);

    private native byte[] jGetByteDocumentBuffer(long handle);
}
