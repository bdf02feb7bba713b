package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeTestVisitor;
import com.allezo.xml.xpath10.axis.NodeTypeTest;

/**
 *  Implements the <code>node()</code> node type test.
 *
 */
public final class ChildTypeAllTest extends NodeTypeTest
{
  /**
   * Shared instance; equals treats every instance of this class as equal.
   */
  public static final ChildTypeAllTest INSTANCE = new ChildTypeAllTest();

  public boolean match(XmlCursor node, int principalType)
  {
    return match(node.getNodeType());
  }

  public boolean match(XmlCursor node)
  {
    return true;
  }

  /**
   * Rejects ATTRIBUTE, ROOT and NAMESPACE; every other type value passes.
   */
  public boolean match(int nodeType)
  {
    // Node types that are never children of another node
    switch (nodeType)
    {
      case NodeType.ATTRIBUTE: 
      case NodeType.ROOT:
      case NodeType.NAMESPACE: 
        return false;

      default: 
        return true;
    }
  }

  public int getMatchType(int principalType)
  {
    return 2;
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
    return (object instanceof ChildTypeAllTest);
  }

  public String toString()
  {
    return "node()";
  }
}
