/*
 * Matches when the context node is among the nodes that the XSLT context returns for the stored
 * key name and value. The context must pass XsltContext.cast, and the lookup is repeated on every
 * match call.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xslt11.XsltContext;

/**
 *  Pattern for a node which matches an
 *  <code>xsl:key</code> name/value pair.
 *
 */
public class KeyPattern extends Pattern
{
  private String keyName_;
  private String keyValue_;

  public KeyPattern(String keyName, String keyValue)
  {
    keyName_ = keyName;
    keyValue_ = keyValue;
  }

  public boolean match(XPathContext context)
  {
    XNodeSet nodes = XsltContext.cast(context).getKeyNodes(keyName_, keyValue_);
    return nodes.contains(context.getNode());
  }

  public void accept(PatternVisitor visitor)
  {
    visitor.keyPattern(this, keyName_, keyValue_);
  }
}
