package com.allezo.xml.security.dsig.util;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.dsig.SignatureElement;
import com.allezo.xml.security.dsig.data.Data;

/**
 * Dereference a URI that is relative to the document being processed.
 */
public interface UriDereferencer {

  /**
   * Dereference an URI.
   *
   * @param referenceUri the URI that is to be dereferenced. This may be
   *  null if the URI atribute is missing
   * @param sigCursor the cursor, positioned at the root of the document that
   *   is being verified
   * @param sigElement the signature element if the signature is enveloped
   *   into the document to which the <code>sigCursor</code> is positioned. 
   *   If the signature is detached, then this parameter is null.
   *   
   * @return the data that the URI is pointing to
   *
   * @throws Exception if there is a problem dereferencing the URI. This is
   *  typically caused by problems reading the data from disk or a
   *  remote source using HTTP. 
   */
   public Data getData(String referenceUri, XmlCursor sigCursor,
		SignatureElement sigElement) throws Exception;
  
}
