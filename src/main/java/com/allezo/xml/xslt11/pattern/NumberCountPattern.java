/*
 * Matches nodes of the same kind as a node given at construction. If that node has a qualified
 * name, a name test built from its namespace URI, name, prefix and local name is applied, with the
 * node's type as principal type; otherwise only the node types are compared.
 */
package com.allezo.xml.xslt11.pattern;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.axis.NodeNameTest;

/**
 *  Pattern for matching an indexed node.
 * 
 */
public class NumberCountPattern extends Pattern
{
  private XmlCursor node_;
  private NodeNameTest nameTest_;
  private int nodeType_;

  public NumberCountPattern(XmlCursor node)
  {
    node_ = node;
    // Type and name are read once here, so later moves of the cursor do not change what matches.
    nodeType_ = node.getNodeType();
    QName qname = node.getNodeQName();
    if (qname != null)
    {
      nameTest_ = NodeNameTest.getTest(qname.getNamespaceUri(), qname.getName(), 
          qname.getPrefix(), qname.getLocalName(), null);
    }
  }

  public boolean match(XPathContext context)
  {
    XmlCursor contextNode = context.getNode();
    return (nameTest_ != null) ?
        nameTest_.match(contextNode, nodeType_) :
        nodeType_ == contextNode.getNodeType();
  }

  public void accept(PatternVisitor visitor)
  {
    visitor.numberCountPattern(this, node_, nameTest_);
  }
}
