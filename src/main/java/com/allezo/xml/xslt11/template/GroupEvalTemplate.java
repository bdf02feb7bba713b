package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.expr.group.GroupEvaluation;

import java.io.IOException;

/**
 * Runs a group evaluation against the current node.
 */
public class GroupEvalTemplate extends Template {
  /** @serial */
  private GroupEvaluation evaluation_;

  public GroupEvalTemplate(GroupEvaluation evaluation) {
    evaluation_ = evaluation;
  }

  /**
   * This has no child templates or expressions to report.
   */
  public void accept(TemplateVisitor visitor) {
    // nothing to visit
  }

  /**
   * Runs the evaluation without testing it first.
   *
   * @see Template#instantiate(XsltContext, Output)
   */
  public void instantiate(XsltContext c, Output r) throws IOException {
    // Runs against the current node and value frame; nothing is written to r here.
    evaluation_.runUntested(c.getNode(), c.getValueFrame());
  }
}
