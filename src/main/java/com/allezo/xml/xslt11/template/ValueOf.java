/*
 * Writes the string value of its select expression as escaped text. replaceExpression lets an
 * expression rewriter swap in another select, and accept reports the node to visitors with
 * escaping left on.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class ValueOf extends Template implements ExpressionHolder {

   private Expression select_;
   
   public ValueOf(Expression select) {
      this.select_ = select;      
   }
   
   public void accept(TemplateVisitor visitor) {
      visitor.valueOf(select_, false);
   }   
   
   public void replaceExpression(Expression oldExpr, Expression newExpr) {
      // Matched by reference; any other expression leaves the select unchanged.
      if (select_ == oldExpr) {
         select_ = newExpr;
      }
   }
   
   public void instantiate(final XsltContext context, final Output output) 
    throws IOException {
      String text = select_.toStringValue(context);
      output.addText(text);
   }

}
