/*
 * Signals XSLT runtime errors as a subclass of the XPath exception, with an optional wrapped
 * cause.
 */
package com.allezo.xml.xslt11;

import com.allezo.xml.xpath10.XPathException;

/**
 * General XSLT runtime exception.
 */
public class XsltException
  extends XPathException
{
  public XsltException(String message)
  {
    super(message);
  }

  /**
   * Keeps the underlying failure as cause, for example when a recoverable error is escalated.
   */
  public XsltException(String message, Throwable e)
  {
    super(message, e);
  }
}
