/*
 * Implements xsl:copy-of: the select expression is evaluated once. A node-set result is
 * deep-copied to the output, and any other result becomes a text node of its string value.
 * copyNode and copyChildren recurse over the tree through one cursor, saving and restoring its
 * position so each caller's sibling walk continues from the right node.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;
import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.expr.XResultTreeFragment;

import java.io.IOException;

/**
 * Represents an &lt;xsl:copy-of&gt; instruction.
 */
public class CopyOf extends CopyBase {
  private Expression select_;

  /**
   * Constructor for <code>CopyOf</code>
   *
   * @param select the select attribute
   */
  public CopyOf(Expression select) {
    select_ = select;
  }

  public void accept(TemplateVisitor visitor) {
    visitor.copyOf(select_);
  }

  /**
   * @see Template#instantiate(XsltContext, Output)
   */
  public void instantiate(XsltContext c, Output r) throws IOException {
    XObject value = select_.toXObject(c);
    if (value.getType() == XObject.TYPE_NODESET) { // node-set
      XNodeSet nodes = value.toNodeSet();
      // A result tree fragment copies itself in one call instead of being walked node by node.
      if (nodes instanceof XResultTreeFragment) {
        ((XResultTreeFragment) value).copyTo(r);
      } else {
        int sizeNode = nodes.size();
        for (int i = 0; i < sizeNode; i++) {
          copyNode(nodes.getNode(i), r);
        }
      }
    } else {
      // Numbers, strings and booleans end up here; for example a boolean true is written as the
      // text 'true'.
      r.addText(value.toStringValue());
    }
  }

  private void copyNode(XmlCursor node, Output r) throws IOException {
    int nodeType = node.getNodeType();
    switch (nodeType) {
      case NodeType.ROOT:
        copyChildren(node, r);
        break;
      case NodeType.ELEMENT:
        QName qname = node.getNodeQName();
        r.startElement(qname.getNamespaceUri(), qname.getName(), node.getNamespaceDecl(), qname.isCDataSectionName());
        // toNextAttribute moves the cursor off the element onto its first attribute, so every
        // attribute is copied before any child; toParent then brings it back so copyChildren
        // starts from the element.
        if (node.toNextAttribute()) {
          do {
            copySimpleNode(node, r);
          }
          while (node.toNextAttribute());
          node.toParent(); // return to the parent
        }
        copyChildren(node, r);
        r.endElement();
        break;
      default:
        copySimpleNode(node, r);
    }
  }

  private void copyChildren(XmlCursor node, Output r) throws IOException {
    // Saving the position lets the caller's toNextSibling loop resume at this node after
    // descending into its children.
    node.pushPosition();
    if (node.toFirstChild()) {
      do {
        copyNode(node, r);
      }
      while (node.toNextSibling());
    }
    node.popPosition();
  }
}
