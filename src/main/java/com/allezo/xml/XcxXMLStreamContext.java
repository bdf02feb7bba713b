package com.allezo.xml;

import com.allezo.xml.tokenizer.XMLTokens;
import com.allezo.xml.xpath.XPathContext;
import com.allezo.xml.xpath.XPathLibLoader;
import com.allezo.xml.xpath.XPathProcessorException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Generic implementation of methods for processing "tokenized" XML documents
 * using the XC4C API.
 */
public class XcxXMLStreamContext implements XMLStreamContext {
    static {
        // The native library loads the first time this class is used, before any native method
        // here can run.
        XPathLibLoader.load();
    }

    private static native int jGetElementByAttribute (int documentHandle, int[] ttInfo, String attrName, String attrValue, String attrNamespace, String elementName, String elementNamespace);
    private static native int jGetElementByXPath (int documentHandle, int[] ttInfo, String expression);
    private static native int jGetEnclosingElement (int documentHandle, int offset);
    private static native String jGetNamespaceByPrefix (int documentHandle, int offset, String prefix);
    private static native String jGetPrefixByNamespace (int documentHandle, int offset, String namespace);
    private static native int jDeleteElement (int documentHandle, int ttIndex);
    private static native int jReplaceElementWithXMLText (int documentHandle, int ttIndex, String text, int offset, int length, int[] returnArray);
    private static native int jInsertTextAfterElement (int documentHandle, int ttIndex, String text, int offset, int length, int[] returnArray);
    private static native int jInsertTextBeforeElement (int documentHandle, int ttIndex, String text, int offset, int length, int[] returnArray);
    private static native int jGetDocumentByteArray (int documentHandle, Object[] returnArray, int[] charCount);
    private static native int jGetElementByteArray (int documentHandle, int ttIndex, Object[] returnArray, int[] charCount);
    private static native void jFreeSavedText (int[] textArray, int numElements);
    private static native int jInitTransform (int documentHandle, int options);
    private static native void jDeleteGlobal (int documentHandle, int offset);
    private static native boolean jIsDocumentModified (int documentHandle);
    private static native boolean jIsElementModified (int documentHandle, int ttIndex);

    protected XMLDocument document;

    /**
     * Holds returned array of int
     */
    private int[] returnedInfo=new int[1];

    /**
     * Holds temporary pointers to XMLDocuments' text arrays until the
     * current XMLStreamContext frees them in its finalize method
     */
    private int[] savedText=null;

    /**
     * the number of saved pointers to XMLDocuments' text arrays
     */
    private int numSavedText=0;

    public XcxXMLStreamContext (XMLDocument document) {
        this.document = document;
    }

		/**
	   * Returns matching elements from a valid XPath 1.0 expression (array form).
	   *
	   * NOTE: Expressions which result in a node set which are other than a set
	   * of Elements will be processed up to the point where the expression returns 
		 * some other type.  The getElementBySXPath method can return only a single node.
     *
		 * @param xpc a context object containing an XPath expression
		 * @return the first element identified by the specified XPath expression
		 */
		public Node getElementBySimpleXPath (XPathContext xpc) throws IllegalArgumentException, XPathProcessorException {
				int rc=0;
				// The native search fills tokenInfo: -1 in slot 0 means no match, and slot 1 holds
				// the matching token index.
				int[] tiArray = xpc.tokenInfo;
				// A null expression selects the attribute search, which requires attrName.
				if (xpc.exp==null) {
					if (xpc.attrName == null) {
							throw new IllegalArgumentException("attrName not specified in XPathContext");
				}
			
				rc = jGetElementByAttribute(document.getDocumentHandle(),tiArray,xpc.attrName,xpc.attrValue,xpc.attrNamespace,xpc.elementName,xpc.elementNamespace);

				// Zero means no error; a zero result with slot 0 at -1 gives null.
				if (rc == 0) {
					// No error, may or may not have found a matching element
					if (tiArray[0]!=-1)
						return new XcxNode(new XMLTokens(document),tiArray[1]);
				} else {
					// An error occured
					throw new XPathProcessorException(rc);
				}
				} else {
					// XPath expressions are not supported
					System.err.println("getElementBySimpleXPath with "+
						"simple XPath expression is not currently implemented");
				}
				// This is reached when there was no match and also for the expression form, which
				// is not carried out.
				return null;
		}

		/**
     * @throws IllegalArgumentException the value of offset plus length is larger than the string
		 */
		public void insertXMLTextBeforeElement (Element ttToken, String xmlText, int offset, int length) throws IllegalArgumentException {
      // offset + length must not exceed the text length. For "abcde", offset 2 with length 3 is
      // accepted, but length 4 throws.
      if (offset+length > xmlText.length()) {
          throw new IllegalArgumentException();
      }
      int rc = jInsertTextBeforeElement(document.getDocumentHandle(), ttToken.getTokenIndex(), xmlText,offset,length,returnedInfo);
      // Only on success does the native side return a text pointer, and it is kept until finalize
      // frees it.
      if (rc==0) 
        saveText(returnedInfo[0]);
    }

		/**
     * @throws IllegalArgumentException the value of offset plus length is larger than the string
		 */
		public void insertXMLTextAfterElement (Element ttToken, String xmlText, int offset, int length) throws IllegalArgumentException {
      if (offset+length > xmlText.length()) {
          throw new IllegalArgumentException();
      }
      int rc = jInsertTextAfterElement(document.getDocumentHandle(), ttToken.getTokenIndex(), xmlText,offset,length,returnedInfo);
      if (rc==0) 
        saveText(returnedInfo[0]);
    }

		/**
     * @throws IllegalArgumentException the value of offset plus length is larger than the string
		 */
		public void replaceElementWithXMLText (Element ttToken, String xmlText, int offset, int length) throws IllegalArgumentException {
      if (offset+length > xmlText.length()) {
          throw new IllegalArgumentException();
      }
      int rc = jReplaceElementWithXMLText(document.getDocumentHandle(),ttToken.getTokenIndex(), xmlText,offset,length,returnedInfo);
      if (rc==0) 
        saveText(returnedInfo[0]);
    }

	  /**
		 * Delete an element.
		 *
		 * @param ttToken the element to be deleted
		 */
		public void deleteElement (Element ttToken) {
			jDeleteElement(document.getDocumentHandle(), ttToken.getTokenIndex());
		}

		/**
		 * Write the XML document to the given output stream.
		 *
		 * @param out the output stream to which the document is written
    * @exception IOException if an I/O error occurs
		 */
		public void writeXML (OutputStream out) throws IOException{
			int rc;
			Object[] bArray = new Object[1];
			// The native call fills bArray[0] with the bytes and returnedInfo[0] with the count to
			// write. A nonzero result writes nothing and throws nothing.
			rc = jGetDocumentByteArray(document.getDocumentHandle(), bArray, returnedInfo);
			if (rc==0) {
				out.write((byte[])bArray[0], 0, returnedInfo[0]);
			}
		}

		/**
		 * Write an existing element to an output stream.
		 *
		 * @param out the output stream to which the element is written
		 */
		public void writeXMLElement (OutputStream out, Element ttToken) throws IOException{
			int rc;
			Object[] bArray = new Object[1];
			rc = jGetElementByteArray(document.getDocumentHandle(), ttToken.getTokenIndex(), bArray, returnedInfo);
			if (rc==0) {
				out.write((byte[])bArray[0], 0, returnedInfo[0]);
			}
		}

    /**
     * Get the enclosing element of the node or null of there is no enclosing
     * element.
     */
    public Element getEnclosingElement (Node node) {
      int elementToken = jGetEnclosingElement(document.getDocumentHandle(),node.getTokenIndex());
      // A negative token index means there is no enclosing element.
      if (elementToken>=0) {
          // A fresh XMLTokens is built over the document on each call.
          return new XcxElement(new XMLTokens(document),elementToken);
      }
			return null;
    }

    /**
     * Find the prefix associated with the given namespace.
     */
    public String getPrefixByNamespace(Node node, String namespace) {
      return jGetPrefixByNamespace(document.getDocumentHandle(),node.getTokenIndex(),namespace);
    }

   /**
     * Get a namespace associated with the given prefix.
     */
    public String getNamespaceByPrefix (Node node, String prefix) {
      return jGetNamespaceByPrefix(document.getDocumentHandle(),node.getTokenIndex(),prefix);
		}

   /**
     * Releases any pointers to the XMLDocument's text buffer before this 
		 * object is garbage collected.
     */
    public void finalize() {
      // Pointers are freed once, and the fields are cleared so a second call does nothing.
      if (savedText!=null) {
        if (numSavedText>0) {
          jFreeSavedText(savedText,numSavedText);
          savedText=null;
          numSavedText=0;
        }
      }
    }

   /**
     * Saves references to pointers to the XMLDocument's character array,
     * which may have been reallocated - this prevents these pointers from
     * being garbage collected before this XMLStreamContext is.
     */
    private void saveText(int textLocation) {
        int newArray[];
        // The array starts with 10 slots and grows by 10; saving an 11th pointer gives a 20-slot
        // array.
        if (savedText==null) {
            savedText = new int[10];
        } else if (numSavedText==savedText.length) {
            newArray = new int[savedText.length + 10];
            System.arraycopy(savedText,0,newArray,0,savedText.length);
            savedText = newArray;
        }
        savedText[numSavedText++]=textLocation;
    }

    /**
     * Initialize this XMLStreamContext document for transformations.
     */
		public void transformInit(int options) {
			jInitTransform(document.getDocumentHandle(), options);
		}
		public void deleteGlobal(int offset) {
			// The value documented as an options constant is passed here under the name offset.
			jDeleteGlobal(document.getDocumentHandle(), offset);
		}

		public XMLTokens getXMLTokens() {
			// Each call returns a new XMLTokens over the same document.
			return new XMLTokens(document);
		}

    public boolean isDocumentModified() {
			return jIsDocumentModified(document.getDocumentHandle());
    }
    public boolean isElementModified(Element elem) {
			// A null element is reported as unmodified without a native call.
			if (elem == null) return false;
			return jIsElementModified(document.getDocumentHandle(),elem.getTokenIndex());
    }
}
