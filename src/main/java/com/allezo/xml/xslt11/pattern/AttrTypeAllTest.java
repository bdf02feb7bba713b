/*
 * Singleton node type test for node() on the attribute axis. The two-argument cursor match accepts
 * a node only when its type is ATTRIBUTE, while the single-argument cursor match accepts any node
 * without inspecting it. It reports UNDEFINED as its match type, has priority -0.5, visits as a
 * type test with no parameter and prints as node().
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;
import com.allezo.xml.xpath10.axis.NodeTypeTest;

/**
 *  Implements the <code>node()</code> node type test on the attribute axis, written
 *  <code>@node()</code>: it matches every attribute.
 *
 */
public final class AttrTypeAllTest extends NodeTypeTest
{
  public static final AttrTypeAllTest INSTANCE = new AttrTypeAllTest();

  public boolean match(XmlCursor node, int principalType)
  {
    return match(node.getNodeType());
  }

  public boolean match(XmlCursor node)
  {
    return true;
  }

  public boolean match(int nodeType)
  {
    // Accepts only attribute nodes.
    return (nodeType == NodeType.ATTRIBUTE);
  }

  public int getMatchType(int principalType)
  {
    return NodeType.UNDEFINED;
  }

  public double calculatePriority() // -0.5;
  {
    return -0.5;
  }

  public void accept(NodeTestVisitor visitor)
  {
    visitor.testNodeType(this, null);
  }

  public boolean equals(Object object)
  {
    return (object instanceof AttrTypeAllTest);
  }

  public String toString()
  {
    return "node()";
  }
}
