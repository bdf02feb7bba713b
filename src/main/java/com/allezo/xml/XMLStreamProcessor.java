package com.allezo.xml;

import com.allezo.xml.tokenizer.XMLTokenizerException;
import com.allezo.xml.xpath.XPathLibLoader;

/**
 * This class holds static methods that enable the tokenization
 * (syntax parsing and semantic postprocessing) of an XMLDocument's 
 * string of XML text.
 */
public class XMLStreamProcessor {
    static {
        // The native library loads the first time this class is used, before jTokenize can be
        // called.
        XPathLibLoader.load();
    }

    private static native int jTokenize(int xmlDoc, boolean reserved);

    /**
     * Tokenizes the XML string of a particular XMLDocument.
     *
     * @param document the object holding the XMLDocument to tokenize
     * @return the tokenized document in the form of an XMLStreamContext object
     * @exception XMLTokenizerException if the document has no handle or tokenizing fails
     */
    public static XMLStreamContext tokenize (XMLDocument document) 
      throws XMLTokenizerException {
        int xmlDoc=document.getDocumentHandle();
        // A handle of -1 means the document has none. This is rejected in Java with
        // NO_SYSTEM_RESOURCE so the native tokenizer never receives it.
        if (xmlDoc == -1) {
            // no document handle
            throw new XMLTokenizerException(XMLErrorCode.NO_SYSTEM_RESOURCE);
        }
        int rc = jTokenize(xmlDoc,false);
        // Any nonzero native result is passed on as the exception's code, and no context is
        // created.
        if (rc != 0) {
            throw new XMLTokenizerException(rc);
        }
        // The context holds the document itself; each later query works from the document's
        // handle.
        return new XcxXMLStreamContext(document);
    }
    /**
     * Tokenizes the XML string of a particular XMLDocument, passing an
     * additional flag to the tokenizer.
     *
     * @param document the object holding the XMLDocument to tokenize
     * @param reserved flag passed through to the tokenizer
     * @return the tokenized document in the form of an XMLStreamContext object
     * @exception XMLTokenizerException if the document has no handle or tokenizing fails
     */
    public static XMLStreamContext tokenize (XMLDocument document, boolean reserved)
      throws XMLTokenizerException {
        int xmlDoc=document.getDocumentHandle();
        if (xmlDoc == -1) {
            // no document handle
            throw new XMLTokenizerException(XMLErrorCode.NO_SYSTEM_RESOURCE);
        }
        // This is the same as tokenize(document) except that the flag is passed through;
        // tokenize(document) equals tokenize(document, false).
        int rc = jTokenize(xmlDoc,reserved);
        if (rc != 0) {
            throw new XMLTokenizerException(rc);
        }
        return new XcxXMLStreamContext(document);
    }
}
