package com.allezo.xml.util;

import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Utility methods for SAX instances. 
 * This class allows to configure XMLReaders without using features
 * or properties that are unknown to the implementation. The methods
 * are easier to use than the SAX defaults because setting a feature
 * or property is completely ignored if it is not supported.
 */
public abstract class SaxUtil {

  /** SAX feature for optional namespace processing */
  public static final String FEATURE_NAMESPACES =
    "http://xml.org/sax/features/namespaces";

  /** SAX feature for optional namespace prefixes */
  public static final String FEATURE_NSPREFIXES =
    "http://xml.org/sax/features/namespace-prefixes";

  /** SAX feature for optional validation */
  public static final String FEATURE_VALIDATION =
    "http://xml.org/sax/features/validation";

  /** Lexical handler */
  public static final String PROPERTY_LEXHANDLER =
    "http://xml.org/sax/properties/lexical-handler";

  /** Declaration handler */
  public static final String PROPERTY_DECLHANDLER =
    "http://xml.org/sax/properties/declaration-handler";

  /**
   * Create a generic SAX2 XML reader. The implementation of SAX used by
   * this parser version is retrieved as follows:
   * <ul>
   * <li>the implementation class given by the system property
   *   <code>org.xml.sax.driver</code> is instantiated
   * <li>if the class does not implement the <code>XMLReader</code> interface
   *   but the SAX1 <code>Parser</code> interface, an appropriate adapter
   *   is created. You should test with <code>instanceof</code> to detect
   *   that the XMLReader was adapted
   * The following implementations are tried in that order:
   * <li>Xerces: com.sun.org.apache.xerces.internal.parsers.SAXParser
   * <li>Xerces: org.apache.xerces.parsers.SAXParser
   * <li>Crimson: org.apache.crimson.parser.XMLReaderImpl
   * </ul>
   *
   * @return a newly created parser
   *
   * @throws SAXException if no implementation can be found
   */
  public static XMLReader createXmlReader() throws SAXException {

    String parserName = null;

    try {

      // Try explicitely stated user parser
      
      parserName = System.getProperty("org.xml.sax.driver", parserName);

      if (parserName != null) {
	return createXmlReader(parserName);
      }

    } catch (SecurityException se) {
    
      // Continue for security restrictions

    } catch (SAXException e) {
      System.err.println();
      System.err.println("Error: cannot create a SAX 2 XMLReader to "
        + "parse XML documents");
      System.err.println("-> tried the custom parser '" +
        parserName + "'");
      System.err.println("Does the classpath contain the SAX " +
        "Parser library?");
      System.err.println();
      throw e; 
    }

    // Try built-in parsers

    String crimson1 = "org.apache.crimson.parser.XMLReaderImpl";
    
    String xerces1 = "com.sun.org.apache.xerces.internal.parsers.SAXParser";
    
    String xerces2 = "org.apache.xerces.parsers.SAXParser";

    try {

      return createXmlReader(xerces1);

    } catch (SAXException e) {
    
      try {

        return createXmlReader(xerces2);

      } catch (SAXException e1) {

        try {

          return createXmlReader(crimson1);

        } catch (SAXException e2) {
          System.err.println();
          System.err.println("Error: cannot create a SAX 2 XMLReader "
            + "to parse XML documents");
          System.err.println("-> tried the Crimson parser '" +
            crimson1 + "'");
          System.err.println("-> tried the Xerces  parser '" +
            xerces1 + "'");
          System.err.println("-> tried the Xerces  parser '" +
            xerces2 + "'");
          System.err.println("Does the classpath contain the SAX " +
            "Parser library?");
          System.err.println();
          throw e2; 
        }
      }
    }
  }

  /**
   * Create a generic SAX2 XML reader. This method determines if the
   * object supplied is a <code>XMLReader</code> or SAX1
   * <code>Parser</code> and returns it as a XMLReader. If it is a Parser,
   * then an appropriate adapter is created.
   *
   * @param parserName the name of the class to instantiate
   * @return a newly created parser, never null
   *
   * @throws SAXException if the parser name supplied is not a valid SAX 
   *   <code>Parser</code> or <code>XMLReader</code>
   */
  public static XMLReader createXmlReader(String parserName)
		throws SAXException {

    Object parser;

    try {
      parser = Class.forName(parserName).newInstance();
    } catch (Exception e) {
      throw new SAXException("failed to instantiate an object " + 
        "of class '" + parserName + "'", e);
    }
    if (parser instanceof XMLReader) {
      return (XMLReader)parser;
    } else if (parser instanceof Parser) {
      return new ParserAdapter((Parser)parser);
    }
    throw new SAXException("class '" + parserName +
      "' is not a SAX XMLReader or Parser class");
  }

  /**
   * Set a SAX feature, ignoring errors. This method never throws any
   * error.
   * @param reader reader to set feature on
   * @param uri name of the SAX feature to set
   * @param value value to set
   */
  public static void setFeature(XMLReader reader, String uri, boolean value) {

    try {
      reader.setFeature(uri, value);
    } catch (SAXNotSupportedException x) {
      // Ignore
    } catch (SAXNotRecognizedException x) {
      // Ignore
    }
  }

  /**
   * Get a SAX feature, ignoring errors. This method never throws any
   * error. The return value is false if the feature is not supported.
   * @param reader reader to get feature from
   * @param uri name of the SAX feature to get
   * @return feature value or false if not supported
   */
  public static boolean getFeature(XMLReader reader, String uri) {

    try {
      return reader.getFeature(uri);
    } catch (SAXNotSupportedException x) {
      // Ignore
    } catch (SAXNotRecognizedException x) {
      // Ignore
    }
    return false;
  }

  /**
   * Set a SAX validation feature, ignoring errors.
   * @param reader reader
   * @param validation use DTD validation
   */
  public static void setValidating(XMLReader reader, boolean validation) {

    setFeature(reader, FEATURE_VALIDATION, validation);
    if (validation && reader.getErrorHandler() == null) {
      reader.setErrorHandler(new DefaultErrorHandler());
    }
  }

  /**
   * Returns true if a validating SAX parser is supplied.
   * @param reader reader
   * @return validation feature of the parser, false if not supported
   */
  public static boolean isValidating(XMLReader reader) {

    return getFeature(reader, FEATURE_VALIDATION);
  }

  /**
   * Set a SAX property, ignoring errors.
   * @param reader reader to use property with
   * @param uri name of the property
   * @param value property value
   */
  public static void setProperty(XMLReader reader, String uri, Object value) {

    try {
      reader.setProperty(uri, value);
    } catch (SAXNotSupportedException x) {
      // Ignore
    } catch (SAXNotRecognizedException x) {
      // Ignore
    }
  }
}
