/*
 * Same as ValueOf, except that the string value goes to output.addTextUnescaped and accept reports
 * true for disableOutputEscaping, so visitors can tell the two apart.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class ValueOfUnescaped extends Template implements ExpressionHolder {

   private Expression select_;
   
   public ValueOfUnescaped(Expression select) {
      this.select_ = select;      
   }
   
   public void accept(TemplateVisitor visitor) {
      visitor.valueOf(select_, true);
   }   
   
   public void replaceExpression(Expression oldExpr, Expression newExpr) {
      // Swaps only when oldExpr is this very object and leaves the select alone otherwise.
      if (select_ == oldExpr) {
         select_ = newExpr;
      }
   }
   
   public void instantiate(final XsltContext context, final Output output) 
    throws IOException {
      String text = select_.toStringValue(context);
      output.addTextUnescaped(text);
   }

}
