package com.allezo.xml.security.dsig.util;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.dsig.SignatureElement;
import com.allezo.xml.security.dsig.XmlSignatureException;
import com.allezo.xml.security.dsig.data.CursorData;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.security.dsig.data.InputStreamData;

import java.net.URL;

/**
 * Dereference a URI that is relative to the document being processed.
 */
public class DefaultUriDereferencer implements UriDereferencer {

  /**
   * Default constructor.
   */
  public DefaultUriDereferencer() {
  }
  
  /**
   * Dereference an URI. This method
   * delegates its work to the corresponding <code>getXXXData</code> method.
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
   * @throws IllegalArgumentException if <code>sigCursor</code> is null
   * 
   * @throws Exception if there is a problem dereferencing the URI. This is
   *  typically caused by problems reading the data from disk or a
   *  remote source using HTTP. 
   */
  public Data getData(String referenceUri, XmlCursor sigCursor,
		SignatureElement sigElement) throws Exception {

    if (sigCursor == null) {
      throw new IllegalArgumentException("sigCursor is null");
    } 

    Data data;
    if (sigElement != null) {
      data = getEnvelopedData(referenceUri, sigCursor, sigElement);

    } else {
      if (referenceUri == null) {
        data = getAnonymousData(sigCursor);
       } else {

        // Determine type of URI and get data
        String uri = null;
        String ref = null;
        int pos = referenceUri.lastIndexOf('#');

        // Separate URI and reference
        if (pos != -1) {
          uri = referenceUri.substring(0, pos);
          ref = referenceUri.substring(pos + 1);
        } else {
          uri = referenceUri;
        }

        // Detached type if URI is not the empty String
        if (uri.length() != 0) {
          data = getDetachedData(referenceUri, uri, ref);

        } else {

          // Enveloping type if there is no reference
          if (ref == null) {
            data = getEnvelopingData(referenceUri, sigCursor);

          } else {
            data = getEnvelopedData(referenceUri, sigCursor, ref);
          }
        }
      }  
    }
    return data;
  }  

  /**
   * Get a detached data reference. The default implementation assumes that
   * the URI is a mostly absolute reference. The following are valid examples
   * of URIs that will be servedg by this method:
   * <pre>
   * http://localhost/foo.bin
   * file:///temp/foo.xml
   * </pre> 
   * This method will be called for URIs that contain a document URI
   * that is not empty and not just a reference, for example.
   * <pre>
   *   URI="doc2.xml"
   *   URI="foo.bin"
   * </pre>
   * 
   * @param referenceUri the URI that is to be dereferenced. This may be
   *  null if the URI atribute is missing
   * @param uri the document URI part of the URI
   * @param ref the document reference part of the URI
   *   
   * @return the data that the URI is pointing to
   *
   * @throws Exception if there is a problem dereferencing the URI. This is
   *  typically caused by problems reading the data from disk or a
   *  remote source using HTTP. 
   */
  public Data getDetachedData(String referenceUri, String uri,
		String ref) throws Exception {

    URL url = new URL(referenceUri);
	 return new InputStreamData(referenceUri, url.openStream());
  }  

  /**
   * Get an enveloping data reference. This method is only called if the
   * URI is empty or consists of an empty document URI without a reference.
   * 
   * @param referenceUri the URI that is to be dereferenced. This may be
   *  null if the URI atribute is missing
   * @param sigCursor the cursor, positioned at the root of the document that
   *   is being verified
   *   
   * @return the data that the URI is pointing to
   *
   * @throws Exception if there is a problem dereferencing the URI. This is
   *  typically caused by problems reading the data from disk or a
   *  remote source using HTTP. 
   */
  public Data getEnvelopingData(String referenceUri, XmlCursor sigCursor)
		 throws Exception {
    
    sigCursor.toRoot();
	 return new CursorData(referenceUri, sigCursor, false);
  }  

  /**
   * Get an enveloped data reference. This method is only called if the
   * URI consists of only a reference, for example.
   * <pre>
   *   URI="#foo"
   * </pre>
   * 
   * @param referenceUri the URI that is to be dereferenced. This may be
   *  null if the URI atribute is missing
   * @param sigCursor the cursor, positioned at the root of the document that
   *   is being verified
   * @param ref the document reference part of the URI 
   *   
   * @return the data that the URI is pointing to
   *
   * @throws IllegalArgumentException if no element with the given Id exists
   *
   * @throws Exception if there is a problem dereferencing the URI. This is
   *  typically caused by problems reading the data from disk or a
   *  remote source using HTTP. 
   */
  public Data getEnvelopedData(String referenceUri, XmlCursor sigCursor,
		String ref) throws Exception {

    if (!sigCursor.toElementById(null, "Id", ref)) {
      throw new IllegalArgumentException(
	     "could not find a element with Id " + ref);
    }
    return new CursorData(referenceUri, sigCursor, false);
  }  

  /**
   * Get an enveloped data reference. This method is called when the signature
   * is enveloped into the document. The URI may be any URI that points into
   * the enveloping document, for example.
   * <pre>
   *   URI="#foo"
   *   URI="#"
   * </pre>
   * 
   * @param referenceUri the URI that is to be dereferenced. This may be
   *  null if the URI atribute is missing
   * @param sigCursor the cursor, positioned at the root of the document that
   *   is being verified
   * @param sigElement the signature element 
   *   
   * @return the data that the URI is pointing to
   *
   * @throws IllegalArgumentException if <code>sigElement</code> has no
   *  cursor position
   * 
   * @throws Exception if there is a problem dereferencing the URI. This is
   *  typically caused by problems reading the data from disk or a
   *  remote source using HTTP. 
   */
  public Data getEnvelopedData(String referenceUri, XmlCursor sigCursor,
		SignatureElement sigElement) throws Exception {

    XmlCursor.Position position = sigElement.getPosition();
    if (position == null) {
      throw new IllegalArgumentException(
	     "element does not have a cursor position");
    }
    sigCursor.setPosition(position);
	 return new CursorData(referenceUri, sigCursor, false);
  }  

  /**
   * Get an anonymous data reference to the whole document. This method
   * is only called if the URI is missing.
   * 
   * @param sigCursor the cursor, positioned at the root of the document that
   *   is being verified
   *   
   * @return the data that the URI is pointing to
   * @throws XmlSignatureException in all cases. 
   */
  public Data getAnonymousData(XmlCursor sigCursor) throws XmlSignatureException  {

    throw new XmlSignatureException("cannot dereference null URI");
  }  
}
