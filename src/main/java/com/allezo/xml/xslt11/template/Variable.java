/*
 * Holds one variable, param or with-param binding, told apart by the type constant. Its value
 * comes from a select expression, from template content recorded as a result tree fragment, or,
 * when both are missing, from a fixed empty string. A select expression that reports no context
 * dependencies is evaluated once at construction and cached, and getValue returns that cache
 * before trying anything else.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.ResultTreeRecorder;
import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.XsltException;
import com.allezo.xml.xslt11.expr.XResultTreeFragment;

import java.io.IOException;

public class Variable {

   public static final Variable[] EMPTY_LIST = new Variable[0];
   
   private static final XString EMPTY_STRING = new XString("");
   
   public static final int VARIABLE = 0;
   public static final int PARAMETER = 1;
   public static final int WITHPARAM = 2;
   
   private VariableName name_;
   private Expression select_;
   private Template template_;
   private XObject value_;
   /**
    * One of VARIABLE, PARAMETER or WITHPARAM; isParameter and setVariableName depend on it.
    */
   private int type_;     // variable, param or with-param
   

   public Variable(VariableName name, Expression select, Template template,
    int type) {
      this.name_ = name;
      this.select_ = select;
      this.template_ = template;
      this.type_ = type;
      // Because the expression declares no context dependencies, it is evaluated here with a null
      // context and the result is kept in value_.
      if (this.select_ != null &&
       this.select_.getContextDependencies() == Expression.DEP_NONE) {
         // set value at compile time
         this.value_ = select.toXObject(null);       // evaluate
      }
      else if (this.select_ == null && this.template_ == null) {
         this.value_ = EMPTY_STRING;
      }
   }
   
   public boolean isParameter() {
      return type_ == PARAMETER;
   }
   
   public VariableName getVariableName() {
      return name_;
   }

   /**
    * Copies the other variable's name object; only a with-param may be renamed, and any other type
    * throws IllegalStateException.
    */
   public void setVariableName(Variable variable) {
      if (type_ != WITHPARAM)
         throw new IllegalStateException("not a with-param variable");
      this.name_ = variable.name_;
   }
   
   public boolean hasSameName(Variable variable) {
      // The names are compared by reference, not with equals.
      return name_.getName() == variable.getVariableName().getName();
   }
   
   public Template getTemplate() {
      return template_;
   }
   
   public Expression getExpression() {
      return select_;
   }
   
   public XObject getConstantValue() {
      return value_;
   }

   /**
    * Only a constant is cached: a select expression is re-evaluated and template content
    * re-recorded on each call. An IOException from recording is rethrown as XsltException.
    */
   public XObject getValue(XsltContext context) {
      if (value_ != null) {
         return value_;
      }
      if (select_ != null) {
         return select_.toXObject(context);
      }
      else {
         // generate result tree fragment
         ResultTreeRecorder recorder = new ResultTreeRecorder();
         try {
            Template.instantiate(context, recorder, template_);
         }
         catch (IOException thrown) {
            throw new XsltException("unexpected", thrown);
         }
         // The fragment is built over the QName pool taken from the context's cursor cache.
         QNamePool pool = context.getCursorCache().getQNamePool();
         return new XResultTreeFragment(pool, recorder);
      }
   }
   
   public String toString() {
      return "Variable " + name_.getName();
   }
   
   // utility method to get an array of values from an array of Variables
   public static XObject[] getValues(XsltContext context, Variable[] variables) {
      // A null array yields null rather than an empty array; the values keep the order of the
      // variables.
      XObject[] values = null;
      if (variables != null) {
         int count = variables.length;
         values = new XObject[count];
         for (int i = 0; i < count; i++) {
            values[i] = variables[i].getValue(context);
         }
      }
      return values;
   }

}
