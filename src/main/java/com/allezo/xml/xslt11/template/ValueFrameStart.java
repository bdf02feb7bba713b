/*
 * Opens a value frame when instantiated and pairs with ValueFrameEnd: a new ValueFrame sized by
 * the three slot counts fixed at construction goes to context.startValueFrame. Its accept is
 * empty, so visitors skip it.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.expr.group.ValueFrame;

import java.io.IOException;

public class ValueFrameStart extends Template {

   private int valueSlots_;
   private int completedSlots_;
   private int positionSlots_;
   
   public ValueFrameStart(int valueSlots, int completedSlots, 
    int positionSlots) {
      valueSlots_ = valueSlots;
      completedSlots_ = completedSlots;
      positionSlots_ = positionSlots;
   }
   
   public void accept(TemplateVisitor visitor) {
      // fixed markup - no visitor needed
   }
   
   public void instantiate(final XsltContext context, final Output output) 
    throws IOException {
      // A fresh frame per instantiation keeps repeated or nested runs of the same template from
      // sharing slots.
      ValueFrame frame = new ValueFrame(valueSlots_, completedSlots_, 
       positionSlots_);
      context.startValueFrame(frame);
   }
   
}
