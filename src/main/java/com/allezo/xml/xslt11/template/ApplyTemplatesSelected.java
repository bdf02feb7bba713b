/*
 * Holds the parts of an apply-templates step over a selected expression: the rule list, select
 * expression, sort and an invocation carrying the with-params. accept hands these to a visitor,
 * and setTemplateRule later fixes one rule and rebuilds the invocation from it.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.format.Sort;

public abstract class ApplyTemplatesSelected extends Template {
  public ApplyTemplatesSelected(
    TemplateRuleList rules, Expression select, Sort sort, XsltVariable[] params)
  {
    rules_ = rules;
    select_ = select;
    sort_ = sort;
    // This constructor leaves rule_ null until setTemplateRule runs, so getTemplateRule can return
    // null before then.
    invocation_ = InvokeTemplate.create(rules, params);
  }

  public ApplyTemplatesSelected(
    TemplateRuleList rules, TemplateRule rule, Expression select, Sort sort, InvokeTemplate invocation)
  {
    rules_ = rules;
    rule_ = rule;
    select_ = select;
    sort_ = sort;
    invocation_ = invocation;
  }

  public final Expression getSelect() { return select_; }
  public TemplateRuleList getTemplateRules() { return rules_; }
  public TemplateRule getTemplateRule() { return rule_; }
  public Sort getSort() { return sort_; }

  public InvokeTemplate getInvocation() { return invocation_; }

  public void accept(TemplateVisitor visitor) {
    visitor.applyTemplates(this, rules_, select_, sort_, invocation_.getWithParams());
  }

  public void replaceExpression(Expression oldExpr, Expression newExpr) {
    if (select_ == oldExpr) {
      select_ = newExpr;
    }
  }

  public void setTemplateRule(TemplateRule rule) {
    // The check runs before any field changes, so a rejected rule leaves both rule_ and
    // invocation_ as they were.
    if (rule.getTemplate() == null) throw new IllegalArgumentException("rule template is null");
    rule_ = rule;
    invocation_ = invocation_.optimize(rule_);
  }

  protected Expression select_;
  protected final TemplateRuleList rules_;
  protected TemplateRule rule_;
  protected InvokeTemplate invocation_;
  protected Sort sort_;
}
