package com.allezo.xml.security.dsig.util;

import com.allezo.xml.output.Output;

import java.io.IOException;

/**
 * Content that is copied as it occurred in the source document.
 * Other content cannot be used for canonicalization because types of
 * text nodes etc. are unknown.
 * <p>
 * Implementations of this interface determine which other content is
 * known by the library. Third party applications can define their
 * own if they are XML related. Non-XML content cannot be canonicalized.
 * An implementation based on cursors is ParsedOtherContent.
 */
public interface OtherContent {

  /**
   * Writes the content to an Output destination.
   * 
   * @param output the destination
   * @throws IOException if a write error occurs on the destination
   */
  public void writeTo(Output output) throws IOException;
}
