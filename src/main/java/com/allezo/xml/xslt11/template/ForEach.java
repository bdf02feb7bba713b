package com.allezo.xml.xslt11.template;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.format.Sort;

import java.io.IOException;

/**
 * A <code>ForEach</code> represents an &lt;xsl:for-each&gt; instruction
 */
public class ForEach extends SortableTemplate {
  /** @serial */
  private Template template_;
  /** @serial */
  private Expression select_;

  /**
   * Creates a new instance of ForEach.
   *
   * @param select   the select attribute
   * @param sort     a sort object
   * @param template the templates
   */
  public ForEach(Expression select, Sort sort, Template template) {
    super(sort);
    select_ = select;
    template_ = addChild(template);
  }

  public boolean allowTailRecursion() {
    return false;
  }

  public void accept(TemplateVisitor visitor) {
    visitor.forEach(select_, sort_, template_);
  }

  /**
   * Executes the template once for each of the nodes returned by the
   * select expression.
   *
   * @see Template#instantiate(XsltContext, Output)
   */
  public void instantiate(XsltContext c, Output r) throws IOException {
    // With a null template the select expression is never evaluated.
    if (template_ != null) {
      XNodeSet nodes = select_.toNodeSet(c, XNodeSet.ORDER_ORDERED);
      int sizeNode = nodes.size();
      // An empty node-set starts and restores no state.
      if (sizeNode > 0) {
        // The size is read before sorting, so the sort is relied on to keep the node count.
        if (sort_ != null) {
          nodes = sort_.sort(c, nodes);
        }
        // The new state holds position and size for the body. Restoring it afterwards returns the
        // caller's context.
        c.startNewState();
        c.setSize(sizeNode); // size will be this nodeset's size
        for (int i = 0; i < sizeNode; i++) {
          XmlCursor node = nodes.getNode(i);
          c.setNextNode(node);
          instantiate(c, r, template_);
        }
        c.restoreState();
      }
    }
  }

}
