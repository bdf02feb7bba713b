/*
 * Closes the value frame that ValueFrameStart opened, through context.endValueFrame; its accept is
 * empty, so visitors never see it.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class ValueFrameEnd extends Template {

   public void accept(TemplateVisitor visitor) {
      // fixed markup - no visitor needed
   }
   
   public void instantiate(final XsltContext context, final Output output) 
    throws IOException {
      context.endValueFrame();
   }
   
}
