package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.xpath10.Variable;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.XPathException;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.VariableExpression;
import com.allezo.xml.xpath10.object.XObject;

public class VariableReference extends VariableExpression {

   private final Variable variable_;

   public VariableReference(Variable variable) {
      variable_ = variable;
   }

   public Variable getVariable() {
      return variable_;
   }

   public XObject toXObject(XPathContext context) {
      // A null value means the variable is unbound in this context, so an XPathException is thrown
      // instead of returning null.
      XObject value = context.getVariableValue(variable_);
      if (value == null)
         throw new XPathException("variable '" + variable_ + "' not set");
      return value;
   }

   public int getContextDependencies() {
      // Always reports flag 1, because the value is looked up in the context on every evaluation.
      return 1;
   }

   public int getMinResultSize() {
      // Size, type and node-type bounds come from the variable, not from any bound value.
      return variable_.getMinResultSize();
   }

   public int getMaxResultSize() {
      return variable_.getMaxResultSize();
   }

   public int getResultType() {
      return variable_.getResultType();
   }

   public int getResultNodeType() {
      return variable_.getResultNodeType();
   }

   protected Expression optimizeImpl(int hint) {
      Object object = variable_.optimize(hint);
      // Any non-Expression result, including null, keeps this reference unchanged.
      return (object instanceof Expression)
              ? (Expression) object
              : this;
   }

   public void accept(ExpressionVisitor visitor) {
      visitor.variableReference(this, variable_);
   }

}
