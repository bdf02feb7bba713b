package com.allezo.xml.util;

import com.allezo.xml.XmlSource;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static file handling utilities for URI management of XML files.
 */
public abstract class UriUtil {

  /**
   * Return if a uri is absolute.
   */
  public static boolean isAbsoluteUri(String href) {

    int colon = href.indexOf(':');
    int slash = href.indexOf('/');

    return (colon != -1 && slash != -1 && colon < slash);
  }

  /**
   * Return if a path is absolute.
   */
  public static boolean isAbsolutePath(String path) {

    return path.startsWith("/") || new File(path).isAbsolute();
  }

  /**
   * Get the URI of a location within a document. The base URI of the
   * document is also required because some URIs may be relative to the
   * containing document.
   * @param href URI to resolve (may be absolute or relative)
   * @param baseUri URI of the document relative to which the URI should
   *  be resolved
   * @return URI for the data
   */
  public static String getUri(String href, String baseUri) {

    boolean url;
    int pos1, pos2;

    // No need for resolving absolute URIs
    
    if (isAbsoluteUri(href) || baseUri == null) {
      return href;
    }

    // URI is empty: return base URI
    
    if (href.length() == 0) {
      return baseUri;
    }

    // If URI is '#...', append it to base URI

    if (href.startsWith("#")) {
      return baseUri + href;
    }

    // Resolve URI against URL, leaving files as is

    url = (!baseUri.startsWith("file:") && baseUri.indexOf("://") >= 0);
    
    if (url) {
      try {
	URL base = new URL(baseUri);
	URL complete= new URL(base, href);
	return complete.toExternalForm();
      } catch (MalformedURLException x) {
	// Fall back to string based resolution
      }
    }

    // Not absolute enough for getting a particular machine
    
    if (isAbsolutePath(href)) {

      // Absolute path is only way to identify a machine if this
      // XML document is on a remote machine.
      
      if (url) {
        pos1 = baseUri.indexOf('/', baseUri.indexOf("://") + 3);
	return pos1 == -1 ? (baseUri + href) :
	   (baseUri.substring(0, pos1) + href);
      } else {
	return href;
      }
    }

    // Get the separator of the document

    pos1 = baseUri.lastIndexOf('/');
    pos2 = baseUri.lastIndexOf(File.separator);
    
    // Platform separator is used last in base URI

    if (pos2 > pos1) {
      return baseUri.substring(0, pos2) + File.separator + href;
    }

    // Document URI is based on some URI with a slash in it

    if (pos1 != -1) {
      return baseUri.substring(0, pos1) + '/' + href;
    }

    // Document URI is a file with no path
    
    return href;
  }

  /**
   * Resolve an URI relative to a location within a document, using a
   * supplied UriResolver and the default resolver in case the URI
   * cannot be resolved by the supplied resolver. The base URI (document
   * URI) of the document is also required because some URIs may be
   * relative to the containing document.
   * @param uri URI to resolve (may be absolute or relative)
   * @param baseUri URI of the document relative to which the URI should
   *  be resolved
   * @param uriResolver additional resolver to use, may be null
   * @return the XmlSource for the URI
   * @throws IOException on I/O error
   */
  public static XmlSource resolveUri(String uri, String baseUri,
	UriResolver uriResolver) throws IOException {

    XmlSource source = null;

    if (uriResolver != null) {
      source = uriResolver.resolveUri(uri, baseUri);
    }
    if (source == null) {
      source = DefaultUriResolver.INSTANCE.resolveUri(uri, baseUri);
    }

    return source;
  }

  /**
   * Get the file for a URI, or null. First, the URI is assumed
   * to be a file name. Failing that, the file for the canonical path
   * name is returned, in case the given URI relates to a file name.
   * @param  uri absolute URI for the resource
   * @return existing file for the URI, null if none exists
   */
  public static File getFile(String uri) {

    File f;

    // Strip file prefix
    
    if (uri.startsWith("file:")) {
      uri = uri.substring(5);

    }

    // Get file and check existence

    f = new File(uri);

    if (f.exists()) {
      return f;
    }

    // Resolve canonical name

    try {
      f = new File(f.getCanonicalPath());
      return (f.exists() ? f : null);
    } catch (IOException x) {
      return null;
    }
  }

  /**
   * Escape an IRI for use in XLink, for example. This method escapes
   * characters that are not allowed in URIs, and leavs all others in
   * place. Escaped characters are encoded as % sequences of their
   * UTF-8 encoded form.
   * <p>
   * The characters escaped are space, <code>"</code>, <code>&lt;</code>,
   * <code>&gt;</code>, <code>\</code>, <code>^</code>, <code>`</code>,
   * <code>{</code>, <code>|</code>, <code>}</code>, control characters
   * and all characters beyond ASCII.
   * 
   * @param path IRI to convert
   * @return encoded URI
   */
  public static String encodeIUri(String path) {

    StringBuffer s = new StringBuffer();
    int length = path.length();
    boolean escape;
    Utf8Escaping escaping = null;

    // Filter all chars

    for (int i = 0; i < length; ++i) {
      char c = path.charAt(i);
      switch (c) {
	case   ' ':
	case '<':
	case '>':
	case '\"':
	case '`':
	case '\\':
	case '^':
	case '{':
	case '}':
	case '|':
		escape = true;
		break;
	default:
		escape = (c >= 0x7F || c <= 0x1F); // Control chars and non-ASCII
		break;
      }
      if (escape) {
        if (escaping == null) {
	  escaping = new Utf8Escaping();
	}
        try {
	  int size = escaping.escape(c);
	  for (int j = 0; j < size; ++j) {
	    s.append(escaping.getResult(j));
	  }

	} catch (Exception x) {	
	  // Ignore
	}
      } else {
	s.append(c);
      }
    }
    return s.toString();
  }
}
