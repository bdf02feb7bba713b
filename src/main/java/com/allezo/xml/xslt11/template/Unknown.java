/*
 * Stands for a stylesheet instruction the processor does not recognize, keeping its name and child
 * content. Instantiating it runs every Fallback among its direct children in order. With none, it
 * throws an XsltException naming the instruction, so the error arises only when the instruction is
 * actually reached.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;

import java.io.IOException;

public class Unknown extends Template {

   private Template template_;
   private String name_;
   
   public Unknown(String name, Template template) {
      this.name_ = name;
      this.template_ = addChild(template);
   }
   
   public void accept(TemplateVisitor visitor) {
      visitor.unknown(name_, template_);
   }

   public void instantiate(final XsltContext context, final Output output)
    throws IOException {

      // look for fallback children to process
      boolean usedFallback = false;
      Template template = this.template_;
      // Only the immediate sibling chain is scanned; children that are not Fallback are passed
      // over, not instantiated.
      while (template != null) {
         if (template instanceof Fallback) {
            usedFallback = true;
            ((Fallback) template).fallback(context, output);
         }
         template = template.getNext();
      }
      if (!usedFallback) {
         throw new XsltException(
          "cannot instantiate unknown stylesheet instruction '" + name_ + "'");
      }
   }

}
