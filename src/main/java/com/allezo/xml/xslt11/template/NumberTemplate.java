/*
 * Writes the text that a Numbering produces for the current context as a text node; visitors
 * receive the same Numbering.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.format.Numbering;

import java.io.IOException;

public class NumberTemplate extends Template {

  public NumberTemplate(Numbering numbering) {
    this.numbering_ = numbering;
  }

  public void accept(TemplateVisitor visitor) {
    visitor.number(numbering_);
  }

  public void instantiate(XsltContext context, Output output)
    throws IOException {
    output.addText(numbering_.getText(context));
  }

  private Numbering numbering_;

}
