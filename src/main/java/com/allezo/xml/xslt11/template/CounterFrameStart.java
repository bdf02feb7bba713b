/*
 * Opens a counter frame with a fixed number of slots on the context when instantiated; accept is
 * empty, so visitors skip it.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class CounterFrameStart extends Template {
  public CounterFrameStart(int slots) { slots_ = slots; }

  public void accept(TemplateVisitor visitor) {
  }

  public void instantiate(XsltContext context) throws IOException {
    context.startCounterFrame(slots_);
  }

  private int slots_;
}
