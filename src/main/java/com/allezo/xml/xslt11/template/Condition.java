package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * A <code>Condition</code> represents an &lt;xsl:when&gt; instruction, or
 * an &lt;xsl:if&gt; instruction.
 */
public class Condition extends Template implements ExpressionHolder, TemplateHolder {
  /** @serial */
  private Expression test_;
  /** @serial */
  private Template template_;

  /**
   * Creates a new instance of Condition
   *
   * @param test boolean expression used to test if the template should be applied
   */
  public Condition(Expression test, Template template) {
    test_ = test;
    template_ = addChild(template);
  }

  public void accept(TemplateVisitor visitor) {
    visitor.condition(test_, template_);
  }

  /**
   * Matches by identity (==), not equals. Any other expression leaves test_ unchanged.
   */
  public void replaceExpression(Expression oldExpr, Expression newExpr) {
    if (test_ == oldExpr)
      test_ = newExpr;
  }

  public void replaceTemplate(Template oldTemplate, Template newTemplate) {
    if (template_ == oldTemplate)
      template_ = newTemplate;
  }

  /**
   * Tests the condition by calling test(c, r)
   *
   * @see #test(XsltContext, Output)
   */
  public void instantiate(XsltContext c, Output r)
          throws IOException {
    // As a standalone xsl:if the boolean result is dropped. Choose uses the same result to stop at
    // the first matching when.
    test(c, r);
  }

  /**
   * Returns true and instantiates the template if the test evaluates to true,
   * false otherwise
   *
   * @see Template#instantiate(XsltContext, Output)
   */
  public boolean test(XsltContext c, Output r)
          throws IOException {
    // The template runs only when the test is true. Returning true tells Choose to skip the
    // remaining whens and otherwise.
    if (test_.toBooleanValue(c)) {
      instantiate(c, r, template_);
      return true;
    }
    return false;
  }
}
