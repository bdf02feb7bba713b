/*
 * Adds one attribute to the output. Its name, prefix and URI are fixed at construction, while its
 * value is evaluated as a string from an expression each time it is instantiated.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class CreateAttributeE extends Template {
  public CreateAttributeE(String name, String uri, String prefix, Expression value) {
    name_ = name;
    uri_ = uri;
    prefix_ = prefix;
    value_ = value;
  }
  
  public Expression getValue() {
    return value_;
  }

  public void replaceExpression(Expression oldExpr, Expression newExpr) {
    // Matching is by identity, not equality, so only the very expression object held here is
    // replaced.
    if (value_ == oldExpr) {
      value_ = newExpr;
    }
  }
  
  public void accept(TemplateVisitor visitor) {
    visitor.attribute(this, name_, prefix_, uri_, value_, null);
  }

  public void instantiate(XsltContext context) throws IOException {
    context.output.addAttribute(name_, prefix_, uri_, value_.toStringValue(context));
  }

  private String name_;
  private String uri_;
  private String prefix_;
  private Expression value_;
}
