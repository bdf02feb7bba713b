package com.allezo.xml.rax.fastxpath;

import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.RaxLibLoader;
import com.allezo.xml.rax.token.XmlTokenList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * wrapper object for an RaxDocument instance to allow
 * easy updating of an XML document held by the RAX card
 */
public class XmlUpdate
{
    /**
     * Captured once at construction; getTokenList() always returns this same list.
     */
    protected XmlTokenList tokenList_;
    protected RaxDocument document_;

    // load the native library
    static 
    {
      // Runs once when the class loads, so the native library is present before any of the static
      // native methods below is called.
      RaxLibLoader.load();
    }

    /**
     * construct an XmlUpdate instance for pre-existing RAX document
     *
     * @param document the RAX document to update
     */
    public XmlUpdate(RaxDocument document)
    {
        tokenList_ = document.getTokenList();
        document_ = document;
    }


    /**
     * check if this element or any of its children were modified.
     * @param e an FNode (element) in the document 
     * @return true if modified
     */
    public boolean isElementModified(FNode e)
    {
        // Every element operation checks its argument first, so a null or non-element node fails
        // with IllegalArgumentException before the native handle is used.
        checkElement(e);
        return jIsElementModified(document_.getHandle(), e.getTokenIndex());
    }

    /**
     * delete an element from the document.
     *
     * @param e an FNode (element) in the document
     */
    public void deleteElement(FNode e)
    {
        checkElement(e);
        jDeleteElement(document_.getHandle(), e.getTokenIndex());
    }


    /**
     * insert a text string after this element.
     * the text allocated for the insertion is kept by this instance
     * and freed when this instance is finalized.
     *
     * @param e an FNode (element) in the document
     * @param text a string to be inserted into the document after element e
     * @see #saveText(long[])
     */
    public void insertTextAfterElement(FNode e, String text)
    {
        checkElement(e);
        checkNotNull(text);			
        // The native insert fills saveInfo[0] with a value for the allocated text. It is recorded
        // only when rc is 0, and then released by jFreeSavedText in finalize().
        long[] saveInfo = new long[1];
        int rc = jInsertTextAfterElement(document_.getHandle(), e.getTokenIndex(), text, 0, text.length(), saveInfo);
        if (rc == 0)
        {
            // pass the value saved by jInsertTextAfterElement
            // to saveText() to make it persistent
            saveText(saveInfo);
        }
    }


    /**
     * insert a text string before this element.
     *
     * @param e an FNode (element) in the document
     * @param text a string to be inserted into the document before element e
     * @see #insertTextAfterElement(FNode, String)
     */
    public void insertTextBeforeElement(FNode e, String text)
    {
        checkElement(e);
        checkNotNull(text);			
        long[] saveInfo = new long[1];
        int rc = jInsertTextBeforeElement(document_.getHandle(), e.getTokenIndex(), text, 0, text.length(), saveInfo);
        if (rc == 0)
        {
            // pass the value saved by jInsertTextBeforeElement
            // to saveText() to make it persistent
            saveText(saveInfo);
        }
    }


    private void checkNotNull(String text)
    {
        if (text == null)
            throw new IllegalArgumentException("text is null");
    }

    private void checkElement(FNode e)
    {
        if (e == null)
            throw new IllegalArgumentException("element is null");
        if (e.getType() != FNode.ELEMENT_NODE)
            throw new IllegalArgumentException("not an element: " + e);
    }


    /**
     * These out-parameter arrays are shared by replaceElementWithXmlText, writeXml and
     * writeXmlElement, so those calls must not run at the same time on one instance.
     */
    private long[] returnedInfo_ = new long[1];
    private int [] returnedInfo2_ = new int[1];

    /**
     * replace this element node with another block of (well-formed) XML.
     * the new XML to be inserted is specified by a substring within a JVM String.
     *
     * @param e an FNode (element) instance
     * @param text a JVM String instance
     * @param startOffset the new XML text starts at this character offset
     * @param length the length of the new XML text to insert
     */
    public void replaceElementWithXmlText(FNode e, String text, int startOffset, int length) 
        throws IllegalArgumentException
    {
        checkElement(e);
        checkNotNull(text);

        int bufferLength = text.length();
        // Only the end of the range is checked. For example, offset 5 with length 10 on a
        // 12-character string is rejected because 15 > 12.
        if (startOffset + length > bufferLength)
          throw new IllegalArgumentException();

        int rc = jReplaceElementWithXMLText(document_.getHandle(), e.getTokenIndex(), text, startOffset, length, returnedInfo_);
        if (rc == 0) // 0 is success
            saveText(returnedInfo_[0]);
    }


		/**
		 * write the updated XML document to an OutputStream.
		 *
		 * @param out an OutputStream instance
		 */
    public void writeXml(OutputStream out) throws IOException
    {
        Object[] byteArray = new Object[1];
        // On success, byteArray[0] holds a byte[] and returnedInfo2_[0] holds the number of valid
        // bytes in it. Only that prefix is written. A nonzero rc writes nothing and raises an
        // IOException.
        int rc = jGetDocumentByteArray(document_.getHandle(), byteArray, returnedInfo2_);
        if (rc == 0)
        {
            out.write((byte[])byteArray[0], 0, returnedInfo2_[0]);
        }
        else
        {
            throw new IOException("unable to get document bytes, rc=" + rc);
        }
    }

    
		/**
		 * write the updated XML element tree to an OutputStream.
		 *
		 * @param out an OutputStream instance
		 */
    public void writeXmlElement(OutputStream out, FNode e) throws IOException
    {
        Object[] byteArray = new Object[1];
        // Unlike the other element methods, e does not go through checkElement here. A null e
        // fails with NullPointerException at getTokenIndex().
        int rc = jGetElementByteArray(document_.getHandle(), e.getTokenIndex(), byteArray, returnedInfo2_);
        if (rc == 0)
        {
            out.write((byte[])byteArray[0], 0, returnedInfo2_[0]);
        }
    }

    // prevent a memory leak by freeing saved text strings allocated in memory
    public void finalize()
    {
        // All saved blocks are freed in one native call. The fields are then cleared, so a second
        // call does nothing.
        if (savedText_ != null && numSavedText_ > 0)
        {        
            jFreeSavedText(savedText_, numSavedText_);
            savedText_ = null;
            numSavedText_ = 0;
        }
    }

    // save text allocated by a JNI call
    void saveText(long[] saveInfo)
    {
        saveText(saveInfo[0]);
    }	

    /**
     * Allocated lazily on the first save. numSavedText_ is the number of slots in use, and only
     * those are passed to jFreeSavedText.
     */
    private long[] savedText_ = null;
    private int numSavedText_ = 0;

	  private void saveText(long text)
    {
			// Capacity grows in steps of 10 (10, 20, 30, ...). The copy keeps every earlier entry
			// so that each one is still freed.
			if (savedText_ == null)
        savedText_ = new long[10];
      else 
        if (numSavedText_ == savedText_.length)
        {
            long[] newArray = new long[savedText_.length + 10]; 
            System.arraycopy(savedText_, 0, newArray, 0, savedText_.length);
            savedText_ = newArray;
        }
            
      savedText_[numSavedText_++] = text;
    }
    
    public void transformInit(int maxTransforms)
  	{
        jInitTransform(document_.getHandle(), maxTransforms);
    }
    
    public void deleteGlobal(int index)
    {
        jDeleteGlobal(document_.getHandle(), index);
    }
    
    public XmlTokenList getTokenList()
    {
        return tokenList_;
    }
    
    public boolean isDocumentModified()
    {
        return jIsDocumentModified(document_.getHandle());
    }

    /*
     * decls of JNI methods
     */
    private static native int jGetElementByXPath(long handle, long[] tokenIndex, String xpath);
    private static native int jReplaceElementWithXMLText(long handle, int tokenIndex, String text, int startOffset, int length, long[] savedText);
    private static native int jGetDocumentByteArray(long handle, Object[] byteArray, int[] length);
    private static native int jGetElementByteArray(long handle, int tokenIndex, Object[] byteArray, int[] length);
    private static native void jFreeSavedText(long[] savedBlock, int count);
    
    private static native int jInitTransform(long handle, int maxTransforms);
    private static native void jDeleteGlobal(long handle, int tokenIndex);
    private static native boolean jIsDocumentModified(long handle);
    private static native boolean jIsElementModified(long handle, int tokenIndex);
    private static native int jDeleteElement(long handle, int tokenInex);
    private static native int jInsertTextAfterElement(long handle, int tokenInex, String text, int startOffset, int length, long[] saveInfo);
    private static native int jInsertTextBeforeElement(long handle, int tokenIndex, String text, int startOffset, int length, long[] saveInfo);


    /**
     * Distinct bits (1, 2, 4, 8), so these flags can be combined with |.
     */
    public static final int XML_DECLARATION = 0x1;
    public static final int DOCUMENT_TYPE_DECLARATION = 0x2;
    public static final int PI = 0x4;
    public static final int COMMENT = 0x8;
}
