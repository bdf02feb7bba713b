package com.allezo.xml.util;

import java.util.Hashtable;

/**
 * Utility methods for XML handling.
 */
public abstract class XmlUtil {

  /** Namespace for XML prefix */
  public static final String XML_NAMESPACE_URI =
	"http://www.w3.org/XML/1998/namespace";

  /** Namespace for xmlns attribute */
  public static final String XMLNS_NAMESPACE_URI =
	"http://www.w3.org/XML/2000/xmlns/";

  /** Namespace for XSLT */
  public static final String XSLT_NAMESPACE_URI =
	"http://www.w3.org/1999/XSL/Transform";

  /** Namespace for XInclude */
  public static final String XINCLUDE_NAMESPACE_URI =
	"http://www.w3.org/2001/XInclude";

  /**
   * Return if a string consists only of XML whitespace characters.
   */
  public static boolean isWhitespaceString(String s) {

    char c;
    for (int i = s.length() - 1; i >= 0; --i) {
      c = s.charAt(i);

      // Check for <= ' ' is faster than type call

      if (c <= ' ' && (c == ' ' || c == '\t' || c == '\r' || c == '\n')) {
	// Continue in list is whitespace
      } else {
	return false;
      }
    }
    return true;
  }

  /**
   * Return if a character range consists only of XML whitespace characters.
   */
  public static boolean isWhitespaceString(char[] s, int offset, int length) {

    char c;
    for (int i = offset + length - 1; i >= offset; --i) {
      c = s[i];

      // Check for <= ' ' is faster than type call

      if (c <= ' ' && (c == ' ' || c == '\t' || c == '\r' || c == '\n')) {
	// Continue in list is whitespace
      } else {
	return false;
      }
    }
    return true;
  }

  /**
   * Return if a character is whitespace, e.g., does not only save on the code but
   * is also optmally executed if inlined.
   */
  public static boolean isWhitespace(char c) {

    return (c == ' ' || c == '\t' || c == '\r' || c == '\n');
  }

  /**
   * Return if a character starts a Unicode surrogate pair
   */
  public static boolean startsSurrogatePair(char c) {

    return c >= 0xD800 && c <= 0xDBFF;
  }

  /**
   * Return if a character may start an XML name.
   */
  public static boolean isNCNameStartChar(char c) {

    return Character.isLetter(c) ||
           c == '_';
  }

  /**
   * Return if a character may be part of an XML name.
   */
  public static boolean isNCNameChar(char c) {

    return Character.isLetterOrDigit(c) ||
           c == '_' ||
	   c == '.' ||
	   c == '-';
  }

  /**
   * Return if a string is an NCName, e.g., follows the XML rules for an
   * XML name without a colon in it
   */
  public static boolean isNCName(String s) {

    int length = s.length();
    if (length == 0) {
      return false;
    }
    if (!isNCNameStartChar(s.charAt(0))) {
      return false;
    }
    for (int i = 1; i < length; ++i) {
      if (!isNCNameChar(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Return if a string is a qualified name, for example has the general
   * form <code>(nsprefix:)? localname</code>
   */
  public static boolean isQName(String s) {

    int colon = s.indexOf(':');
    if (colon < 0) {
      return isNCName(s);
    }
    if (colon == 0 || colon == s.length() - 1) {
      return false;
    } else {
      return isNCName(s.substring(0, colon)) &&
             isNCName(s.substring(colon + 1));
    }
  }

  /**
   * Get the local name of a qualified name.
   * @param qname qualified name
   * @return local name
   */
  public static String getLocalPart(String qname) {

    int colon = qname.indexOf(':');
    return (colon == -1 ? qname : qname.substring(colon + 1));
  }

  /**
   * Get the prefix of a qualified name.
   * @param qname qualified name
   * @return prefix or null
   */
  public static String getPrefix(String qname) {

    int colon = qname.indexOf(':');
    return (colon == -1 ? null : qname.substring(0, colon));
  }

  /**
   * Get pseudo attributes for a processing instruction. Returns names and
   * values without writing entity references etc.
   * @param data given PI data to process
   * @return table with name and value strings
   */
  public static Hashtable getPiPseudoAttributes(
	String data) {

    Hashtable ets = new Hashtable(10);

    int equal = -1;
    int next= 0;
    while ((equal = data.indexOf('=', next + 1)) != -1) {

      // Get name
      
      String name = data.substring(next, equal).trim();
      
      if (name.length() == 0) {
	break;
      }

      // Get value

      String value = null;

      for (int first = equal + 1; first < data.length();
	++first) {

        char quote = data.charAt(first);

        if (quote == '\'' || quote == '\"') {
          int last;
          if ((last = data.indexOf(quote, first + 1)) != -1) {
	    value = data.substring(first + 1, last);
	    next = last + 1;
	    break;
          }
        }
      }
      if (value == null) {
	return ets;
      }

      // Save
      
      ets.put(name, value);
    }
    return ets;
  }
}
