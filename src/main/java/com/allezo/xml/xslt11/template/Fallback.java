package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * Represents an &lt;xsl:fallback&gt; instruction; its content is only
 * instantiated through {@link #fallback(XsltContext, Output)}.
 */
public class Fallback extends Template {
  private Template template_;

  public Fallback(Template template) {
    template_ = addChild(template);
  }

  /**
   * Normal instantiation writes nothing. The content runs only when fallback is called.
   */
  public void instantiate(XsltContext c, Output r) {
    // do nothing
  }

  public void accept(TemplateVisitor visitor) {
    visitor.fallback(template_);
  }

  public void fallback(XsltContext c, Output r) throws IOException {
    instantiate(c, r, template_);
  }
}
