/*
 * Closes the current counter frame on the context when instantiated; accept is empty, so visitors
 * skip it.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class CounterFrameEnd extends Template {
  public void accept(TemplateVisitor visitor) {
  }

  public void instantiate(XsltContext context) throws IOException {
    context.endCounterFrame();
  }
}
