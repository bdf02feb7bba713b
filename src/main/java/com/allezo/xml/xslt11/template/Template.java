package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.output.ResultTextRecorder;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * Templates in one body form a singly linked sibling chain through next_. parent_ is the template
 * that contains the chain.
 */
public abstract class Template {

  protected void transferRelations(Template template) {
    // Only the sibling link is copied. parent_ stays unchanged.
    this.next_ = template.next_;
  }

  /**
   * Adds template at the end of this one.
   */
  public void addNext(Template template) {
    if (template != null) {
      if (next_ != null) {
        // Recurses to the tail of the chain, so the appended template always ends up last.
        next_.addNext(template);
      }
      else {
        next_ = template;
	// The appended template gets this chain's parent, not this template. Templates already chained
	// after it keep their own parent_.
	next_.parent_ = parent_;
      }
    }
  }

  /**
   * Returns next template, if any.
   */
  public final Template getNext() {
    return next_;
  }

  /**
   * Returns template that immediately contains this template.
   */
  public Template getParent() {
    return parent_;
  }

  /**
   * Sets this template as parent of the given template and all templates
   * following it, and returns the given template.
   */
  public Template addChild(Template template) {
    // Marks every template in the chain as a child. A null template is allowed and returned as is.
    for (Template t = template; t != null; t = t.next_) {
      t.parent_ = this;
    }
    return template;
  }

  /**
   * Accepts template visitor.
   */
  public abstract void accept(TemplateVisitor visitor);

  /**
   * Subclasses can override this to disallow tail-call optimization.
   * This base method returns {@code true} as long as this
   * template has no {@linkplain #getNext() next template}
   * and the contained-in parent template, if any, returns {@code true}.
   */
  public boolean allowTailRecursion() {
    // A following sibling means this call is not in tail position.
    if (getNext() != null) { return false; }
    if (parent_ != null) { return parent_.allowTailRecursion(); }
    return true;
  }
  
  /**
   * Instantiates template. Template must have been configured,
   * and context must be compatible with context expected by
   * template.
   */
  public abstract void instantiate(XsltContext context, Output output)
    throws IOException;

  public static void instantiate(XsltContext c, Output o, Template t)
    throws IOException {
    while (t != null) {
      t.instantiate(c, o);
      t = t.getNext();
    }
  }
  
  /**
   * Instantiates the given template and the templates following it,
   * and returns the resulting text, or an empty string if the template
   * is {@code null}.
   */
  public static String instantiate(XsltContext context,
                                   Template template)
    throws IOException {

    if (template == null) { return ""; }
    // The recorder is borrowed from the context. Its text is read before cleanup, and then it is
    // handed back.
    ResultTextRecorder r = context.getResultTextRecorder();
    instantiate(context, r, template);
    String result;
    result = r.toString();
    r.cleanup();
    context.putResultTextRecorder(r);
    return result;
  }

  public String toString() {
    String name = getClass().getName();
    // Example: com.allezo.xml.xslt11.template.Message gives "Message".
    int i = name.lastIndexOf('.');
    return i == -1 ? name : name.substring(i + 1);
  }
  
  private Template next_;
  private Template parent_;

}
