package com.allezo.xml.xslt11;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;

/**
 * Represents the value of an attribute.
 * The value is dismantled into string fragments and expressions.
 */
public class AttributeValue implements ExpressionHolder {

  /**
   * Invariant: exactly one of string_ and expression_ is non-null, and next_ links the following
   * fragments in document order.
   */
  private String string_;
  private Expression expression_;
  private AttributeValue next_;

  /**
   * @return first with the new value chained to it, or the new value if first is null
   */
  public static AttributeValue create(AttributeValue first, String s, Expression expr) {
    // Returns the head so callers can keep passing it back, e.g. create(null, "w=", null) then
    // create(head, null, e) gives the chain "w={e}".
    AttributeValue value = new AttributeValue(s, expr);
    if (first != null) {
      first.addNext(value);
      return first;
    }
    else {
      return value;
    }
  }

  /**
   * @param string may be null
   * @param expression may be null
   * @throws IllegalArgumentException if string == null equals expression == null
   */
  public AttributeValue(String string, Expression expression) {
    if ((string == null) == (expression == null)) {
      throw new IllegalArgumentException("exactly one argument has to be null");
    }
    string_ = string;
    expression_ = expression;
  }
  
  /**
   * Chains a value to this value.
   */
  public void addNext(AttributeValue value) {
    // Walks recursively to the tail, so each append costs the chain length.
    if (next_ == null) {
      next_ = value;
    }
    else {
      next_.addNext(value);
    }
  }

  public AttributeValue getNext() {
    return next_;
  }

  public void replaceExpression(Expression oldExpr, Expression newExpr) {
    // Compares by identity and touches only this fragment, not the chained ones.
    if (expression_ == oldExpr) {
      expression_ = newExpr;
    }
  }

  /**
   * Returns the string fragment of this value.
   *
   * @return the string or null
   */
  public String getString() {
    return string_;
  }

  /**
   * Returns the expression for this value.
   *
   * @return the expression or null
   */
  public Expression getExpression() {
    return expression_;
  }

  public int getContextDependencies() {
    // Dependency flags of all fragments are ORed together.
    int d = expression_ == null ? Expression.DEP_NONE : expression_.getContextDependencies();
    if (next_ != null) {
      d |= next_.getContextDependencies();
    }
    return d;
  }

  public static int getDependencies(AttributeValue av) {
    return av == null ? Expression.DEP_NONE : av.getContextDependencies();
  }

  /**
   * Evaluates the complete AttributeValue as a string.
   *
   * @param context the context for expression evaluation
   */
  public String evaluate(XPathContext context) {
    String s = expression_ == null ? string_ : expression_.toStringValue(context);
    // Fragments are concatenated in order, e.g. "w=" and an expression yielding "3" give "w=3".
    return next_ == null ? s : s + next_.evaluate(context);
  }

  /**
   * Evaluates an AttributeValue as string, if the AttributeValue
   * is not <code>null</code>, or returns the default string.
   *
   * @param context the context for expression evaluation
   * @param av the value to evaluate
   * @param def the default if av == null
   */
  public static String evaluate(XPathContext context, AttributeValue av, String def) {
    return av == null ? def : av.evaluate(context);
  }

  /**
   * Evaluates an AttributeValue as int, if the AttributeValue
   * is not <code>null</code> and contains an int value, otherwise returns the default int.
   *
   * @param context the context for expression evaluation
   * @param av the value to evaluate
   * @param def the default if av == null or not an int
   */
  public static int evaluate(XPathContext context, AttributeValue av, int def) {
    int result = def;
    try {
      if (av != null) {
        // Any failure, including a NumberFormatException on input like " 5" or "abc", leaves def.
        result = Integer.parseInt(av.evaluate(context));
      }
    }
    catch (Exception e) {
    }
    return result;
  }

  /**
   * Evaluates an AttributeValue as char, if the AttributeValue
   * is not <code>null</code> and not empty, otherwise returns the default char.
   *
   * @param context the context for expression evaluation
   * @param av the value to evaluate
   * @param def the default if av == null or evaluates to an empty string
   */
  public static char evaluate(XPathContext context, AttributeValue av, char def) {
    String s = evaluate(context, av, null);
    // Only the first character is used: "ab" gives 'a'.
    return s == null || s.length() == 0 ? def : s.charAt(0);
  }

  public String toString() {
    String s = string_ != null ? string_ : "{" + expression_ + '}';
    if (next_ != null) {
      s += next_.toString();
    }
    return s;
  }

}
