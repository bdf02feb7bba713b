package com.allezo.xml.security.dsig.util;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;

import java.io.IOException;

/**
 * Implementation of OtherContent based on cursors. 
 */
public class ParsedOtherContent implements OtherContent {

  /** Position that represents the content */
  private XmlCursor cursor_;

  /**
   * Constructor given a cursor to the position where this
   * content appears in the source document.
   * @param cursor the source document's cursor
   */
  public ParsedOtherContent(XmlCursor cursor) {
    cursor_ = cursor.duplicate();
  }

  /**
   * Constructor given a ReadContext.
   * @param context the context
   */
  public ParsedOtherContent(ReadContext context) {
    this(context.getCursor());
  }

  /*
   * Implements method in OtherContent
   */
  public void writeTo(Output output) throws IOException {
    cursor_.writeTo(output);
  }
}
