/*
 * Reads a named variable from the evaluation context on each call to toXObject, and throws an
 * XPathException naming the variable when the context returns null for it. It has no child
 * expressions, so replaceExpression does nothing, and visitors receive the variable name.
 */
package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.XPathException;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.VariableExpression;
import com.allezo.xml.xpath10.object.XObject;

public class VariableReference extends VariableExpression {

   private final VariableName variable_;

   public VariableReference(VariableName variable) {
      variable_ = variable;
   }

   /**
    * Returns the name passed to the constructor; the field is final, so it never changes.
    */
   public VariableName getVariable() {
      return variable_;
   }

   public XObject toXObject(XPathContext context) {
      XObject value = context.getVariable(variable_);
      if (value == null)
         throw new XPathException("variable '" + variable_ + "' not set");
      return value;
   }

   public int getContextDependencies() {
      // Always DEP_CONTEXT_STATIC: the value is looked up in the context on every evaluation.
      return Expression.DEP_CONTEXT_STATIC;
   }

   public void replaceExpression(Expression oldExpr, Expression newExpr) {
   }

   public void accept(ExpressionVisitor visitor) {
      visitor.variableReference(this, variable_);
   }

}
