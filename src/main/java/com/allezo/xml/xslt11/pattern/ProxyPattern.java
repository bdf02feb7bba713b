package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.xpath10.XPathContext;

/**
 *  Using composition instead of inheritance, this
 *  pattern allows the underlying pattern to be set
 *  to a subclass.
 *
 */
public class ProxyPattern extends Pattern
{
  protected Pattern pattern_;

  public ProxyPattern(Pattern pattern)
  {
    pattern_ = pattern;
  }

  public Pattern getPattern()
  {
    return pattern_;
  }

  /**
   * Every call is forwarded to pattern_, so behavior follows whatever pattern it currently holds.
   */
  public boolean match(XPathContext context)
  {
    return pattern_.match(context);
  }

  public double calculatePriority()
  {
    return pattern_.calculatePriority();
  }

  public void accept(PatternVisitor visitor)
  {
    // The visitor is handed straight to the inner pattern, so visitors never see the proxy itself.
    pattern_.accept(visitor);
  }
}
