/*
 * Binds a local variable at run time: instantiation computes the variable's value and stores it in
 * the context's local slot at the index carried by the variable's name. The constructor adds the
 * variable's template content as a child.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

public class VariableBind extends Template {

   private Variable variable_;
   
   public VariableBind(Variable variable) {
      this.variable_ = variable;
      addChild(variable.getTemplate());
   }

   public void accept(TemplateVisitor visitor) {
      visitor.variableBind(variable_);
   }

   public void instantiate(final XsltContext context, final Output output) {
      
      int index = variable_.getVariableName().getIndex();
      XObject value = variable_.getValue(context);
      context.setLocalVariable(index, value);
   }

}
