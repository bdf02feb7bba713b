package com.allezo.xml.xpath;

import com.allezo.xml.XMLDocument;
import com.allezo.xml.XMLErrorCode;

/**
 * Processes an XML document against the loaded XPath expressions.
 * <p>
 * @see XPathLoader
 * @see RAXContext
 */

public class XPathProcessor {
	
	static {		
		XPathLibLoader.load();
	}
	
    /* Native methods from the 'C' lib */
    private native int jProcessXPaths(int documentHandle);
    private native int jProcessXPaths(int documentHandle, boolean checkOverflow);
	
	private XMLDocument document;

	/**
	 * Creates and initializes a new XPathProcessor instance for the given
	 * document.
	 */
	public XPathProcessor(XMLDocument document) {
		// Held by reference. The handle is read again on every processXPaths call.
		this.document = document;
	}

	/**
	 * Processes a document through the engine to perform xpath filtering operations.
	 * @return RAXContext which provides results from document processing.
     * @throws XPathProcessorException if an error occurs during document processing.
	 */
	public RAXContext processXPaths()
        throws XPathProcessorException {
    	
        int handle = document.getDocumentHandle();
        // -1 means the document has no handle. Checking it here keeps -1 from reaching the native
        // call, and status NO_SYSTEM_RESOURCE is thrown instead.
        if (handle == -1) {
            // document has no valid handle
            throw new XPathProcessorException(XMLErrorCode.NO_SYSTEM_RESOURCE);
        }
        
        int s = jProcessXPaths(handle);
        
        if(s == 0) {
	    	// A new context per successful run, so its per-instance caches start empty and never
	    	// carry counts over from an earlier run.
	    	return new XcxRAXContext(document);
		} else {
			throw new XPathProcessorException(s);
		}
	}

	/**
	 * Processes a document through the engine to perform xpath filtering operations.
     * @param checkOverflow overflow checking flag passed to the engine.
	 * @return RAXContext which provides results from document processing.
     * @throws XPathProcessorException if an error occurs during document processing.
	 */
	public RAXContext processXPaths(boolean checkOverflow)
        throws XPathProcessorException {
    	
        int handle = document.getDocumentHandle();
        if (handle == -1) {
            // document has no valid handle
            throw new XPathProcessorException(XMLErrorCode.NO_SYSTEM_RESOURCE);
        }
        
        // Same checks as processXPaths(). The only difference is the overflow flag passed to the
        // engine.
        int s = jProcessXPaths(handle, checkOverflow);
        
        if(s == 0) {
	    	return new XcxRAXContext(document);
		} else {
			throw new XPathProcessorException(s);
		}
	}
	
}
