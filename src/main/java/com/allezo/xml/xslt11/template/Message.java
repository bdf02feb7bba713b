/*
 * Evaluates its child templates to text, passes that text to the context for display, and then
 * stops the transformation with an XsltException when terminate is set.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

import java.io.IOException;

public class Message extends Template {

  public Message(Template template, boolean terminate) {
    // addChild makes this message the parent of the whole child chain, which is what
    // allowTailRecursion walks up through.
    this.template_ = addChild(template);
    this.terminate_ = terminate;
  }

  public void accept(TemplateVisitor visitor) {
    visitor.message(template_, terminate_);
  }

  public void instantiate(XsltContext context, Output output) throws IOException {
    context.showMessage(instantiate(context, template_));
    // The text is shown before the throw, so a terminating message is still reported.
    if (terminate_) {
      throw new XsltException("terminate");
    }
  }

  private Template template_;
  private boolean terminate_;

}
