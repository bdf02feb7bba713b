package com.allezo.xml.xslt11.template;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.expr.NodeSetExpression;
import com.allezo.xml.xpath10.walk.ModelWalker;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * Represents the for-each template where the input is an xpath expression
 * which supports iteration.
 */
public class ForEachIterated extends Template {
  /** @serial */
  private Template template_;
  /** @serial */
  private NodeSetExpression select_;

  public ForEachIterated(NodeSetExpression select, Template template) {
    select_ = select;
    template_ = addChild(template);
  }

  public boolean allowTailRecursion() {
    return false;
  }

  public void accept(TemplateVisitor visitor) {
    visitor.forEach(select_, null, template_);
  }

  /**
   * Executes the template once for each of the nodes returned by the
   * select expression.
   *
   * <p>We should preserve the current node position and return to it
   * after executing the template.</p>
   *
   * @see Template#instantiate(XsltContext,Output)
   */
  public void instantiate(XsltContext c, Output r) throws IOException {
    if (template_ != null) {
      XmlCursor node = c.getNode();
      // The walker moves the shared cursor. The saved position returns it to the caller's node
      // afterwards.
      node.pushPosition();
      ModelWalker walker = select_.getModelWalker();
      // With no first node, no state is started and the template never runs.
      if (walker.gotoFirstNode(node)) {
        LazySizeState state = new LazySizeState(walker, node, c);
        c.startNewState(state);
        // The first node is processed before walking on, and later nodes are walked lazily. If the
        // body asked for the size, the remaining nodes were fetched and the walker emptied.
        // setNextNode then stops, and the second loop finishes with the fetched nodes.
        do {
          instantiate(c, r, template_);
        }
        while (state.setNextNode());
        while (state.setNextFetchedNode()) {
          instantiate(c, r, template_);
        }
        c.restoreState();
      } // else no nodes
      node.popPosition();
    }
  }
}
