/*
 * Wraps at most one child template, registered through addChild, and lets replaceChild swap that
 * child by identity.
 */
package com.allezo.xml.xslt11.template;

public abstract class ContentTemplate extends Template {
  public ContentTemplate(Template template) {
    // A null template leaves template_ null.
    if (template != null) {
      template_ = addChild(template);
    }
  }

  public final Template getTemplate() { return template_; }

  public void replaceChild(Template oldChild, Template newChild) {
    if (template_ == oldChild) {
      template_ = (Template)newChild;
    }
  }

  protected Template template_;
}
