package com.allezo.xml.util;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Default error handler for SAX2 parsers. Prints fatal errors, errors
 * and warnings to the given destination, standard err by default.
 */
public class DefaultErrorHandler implements ErrorHandler {

  /** Printing target */
  private PrintWriter out_;

  /**
   * Creates a default error handler that prints to standard err.
   */
  public DefaultErrorHandler() {
    this(System.err);
  }

  /**
   * Creates a default error handler that prints to the print stream supplied.
   * 
   * @param out destination of printing
   */
  public DefaultErrorHandler(PrintStream out) {
    this(new PrintWriter(out, true));
  }

  /**
   * Creates a default error handler that prints to the print writer supplied.
   * 
   * @param out destination of printing
   */
  public DefaultErrorHandler(PrintWriter out) {
    out_ = out;
  }

  /*
   * Implements the ErrorHandler method
   */
  public void error(SAXParseException e) {
    reportError(e, "Error");
  } 

  /*
   * Implements the ErrorHandler method
   */
  public void fatalError(SAXParseException e) {
    reportError(e, "Fatal Error");
  } 

  /*
   * Implements the ErrorHandler method
   */
  public void warning(SAXParseException e) {
    reportError(e, "Warning");
  } 

  /**
   * Print the error to the printing target
   * @param e the exception
   * @param type the error type (warning, error, fatal error)
   */
  private void reportError(SAXParseException e, String type) {

    out_.print(type);
    out_.print(" (uri=");
    out_.print(e.getSystemId());
    out_.print(", line=");
    out_.print(e.getLineNumber());
    out_.print("): ");
    out_.println(e.getMessage());
  }
}
