/*
 * Reports an XPath syntax error, storing the expression and the character offset separately and
 * also folding both into the exception message.
 */
package com.allezo.xml.xpath10.parser;

import com.allezo.xml.XmlConfigException;

/**
 * This exceptions is thrown if an xpath expression appears to be
 * incorrect during parsing.
 */
public class XPathParseException
  extends XmlConfigException {

  public XPathParseException(String expression, int errorOffset, String message) {
    super(buildMessage(expression, errorOffset, message));
    errorOffset_ = errorOffset;
    expression_ = expression;
  }
  
  /**
   * For example, message "expected '='", expression "a ! b" and offset 3 build: expected '=' in "a
   * ! b" (offset=3).
   */
  private static String buildMessage(String expression, int errorOffset, String message) {
    StringBuffer s = new StringBuffer();
    s.append(message);
    s.append(" in \"");
    s.append(expression);
    s.append("\" (offset=");
    s.append(errorOffset);
    s.append(')');
    return s.toString();
  }
  
  public int getErrorOffset() {
    return errorOffset_;
  }
  
  public String getExpression() {
    return expression_;
  }
  
  private int errorOffset_;
  private String expression_;

}
