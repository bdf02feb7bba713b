/*
 * Matches the context node only when looking up the stored id from it lands on that same node,
 * compared by serial id; the cursor is restored after the lookup.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;

/**
 *  XSLT <code>id()</code> pattern.
 * 
 */
public class IdPattern extends Pattern
{
  private String id_;

  public IdPattern(String id)
  {
    id_ = id;
  }

  public boolean match(XPathContext context)
  {
    XmlCursor node = context.getNode();
    int nodeId = node.getNodeSerialId();
    node.pushPosition();
    boolean match = node.toElementById(id_) && node.getNodeSerialId() == nodeId;
    node.popPosition();
    return match;
  }

  public void accept(PatternVisitor visitor)
  {
    visitor.idPattern(this, id_);
  }
}
