package com.allezo.xml.util;

import com.allezo.xml.XmlSource;

import java.io.IOException;

/**
 * Allows to overwrite the default resolver used by the library
 * when importing files or processing external ID's. All URIs specified
 * by the XML document are feed through the resolver before they get
 * resolved. The resolver must return an XmlSource object that encapsulates
 * the content of the URI.
 */
public interface UriResolver {

  /**
   * Resolve an URI. This method is called by the library whenever an
   * URI needs to be resolved. 
   * 
   * @param href the URI from the XML or this library file. Any URI is passed
   *  through the resolver.
   * @param docPath the base path of the XML document's location. If the
   *  URI is an absolute path, then this parameter is insignificant.
   * @return source for this URI
   * @throws IOException File system error
   */
  public XmlSource resolveUri(String href, String docPath)
		throws IOException;
}
