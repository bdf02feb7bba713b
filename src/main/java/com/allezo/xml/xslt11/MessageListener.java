package com.allezo.xml.xslt11;

/**
 * Receives messages from Stylesheets
 * (xsl:message's and warnings).
 */
public interface MessageListener {

  /**
   * Receives the text of a single xsl:message or warning.
   */
  public void message(String message);

}
