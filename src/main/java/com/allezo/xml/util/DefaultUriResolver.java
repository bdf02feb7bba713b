package com.allezo.xml.util;

import com.allezo.xml.XmlSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Default URI resolver, used when no other resolver resolves a URI.
 */
public class DefaultUriResolver implements UriResolver {

  // Use INSTANCE
  protected DefaultUriResolver() {
  }
  
  /** Default resolver singleton */
  public static final DefaultUriResolver INSTANCE = new DefaultUriResolver();

  /**
   * Resolve a URI. See UriResolver.
   */
  public XmlSource resolveUri(String href, String docPath)
		throws IOException {

    // Strip file prefix
    if (href.startsWith("file:")) {
      href = href.substring(5);
    }

    // Resolve URI
    XmlSource ret;
    String path = UriUtil.getUri(href, docPath);
    if ((ret = resolveFileUri(path)) != null) {

      // Given name is (canonical) file name
      return ret;

    } else {

      // URL
      URL url = new URL(path);
      return new XmlSource(path, url.openStream(), true);
    }
  }

  /**
   * Resolve a file URI.
   * @param path path to read
   * @return XmlSource for this path, null if not found
   * @throws IOException if an I/O error occurs
   */
  private XmlSource resolveFileUri(String path)
        throws IOException {

    // File
    
    File f;
    XmlSource ret = null;

    if ((f = UriUtil.getFile(path)) != null) {
      ret = new XmlSource(f);
    }
    return ret;
  }
}
