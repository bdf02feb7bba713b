/*
 * Builds a simplified copy of an expression tree by folding constants and rebuilding nodes.
 * simplify turns any context-independent subtree into a Constant by evaluating it with a null
 * context. Otherwise it swaps the subtree into the expr_ field and dispatches through accept. The
 * visit method for that node kind simplifies the children recursively and writes a new node back
 * into expr_. Saving and restoring expr_ around each recursion lets every level see its own node.
 * Nodes whose visit method is empty come back unchanged: constants, variable references, document
 * elements and invalid nodes.
 */
package com.allezo.xml.xpath10.expr.visitor;

import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.XPathException;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.compare.CompareFactory;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.misc.Constant;
import com.allezo.xml.xpath10.expr.misc.Negate;
import com.allezo.xml.xpath10.expr.misc.ParenthesisExpression;
import com.allezo.xml.xpath10.expr.operator.Add;
import com.allezo.xml.xpath10.expr.operator.And;
import com.allezo.xml.xpath10.expr.operator.Divide;
import com.allezo.xml.xpath10.expr.operator.Modulo;
import com.allezo.xml.xpath10.expr.operator.Multiply;
import com.allezo.xml.xpath10.expr.operator.Or;
import com.allezo.xml.xpath10.expr.operator.Subtract;
import com.allezo.xml.xpath10.expr.operator.Union;
import com.allezo.xml.xpath10.expr.path.ComposedPath;
import com.allezo.xml.xpath10.expr.path.FilteredLocationStep;
import com.allezo.xml.xpath10.expr.path.LocationStep;
import com.allezo.xml.xpath10.expr.path.LocationStepChain;
import com.allezo.xml.xpath10.expr.path.PredicateExpression;
import com.allezo.xml.xpath10.expr.path.SimpleLocationStep;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;
import com.allezo.xml.xpath10.object.XBoolean;
import com.allezo.xml.xpath10.object.XObject;

/**
 * Creates a simplified expression by recursively visiting / simplifying each 
 * of the parts of the expression.  
 */
public class ExprSimplifier
  implements ExpressionVisitor
{
  /**
   * synchronized guards the shared expr_ field across the whole recursive descent. The nested
   * calls reenter the same lock on this thread.
   */
  public synchronized Expression simplify(Expression expr)
  {
    if (expr instanceof Constant) {
      // already as simple as it gets
      return expr;
    }
    // context independent expressions are evaluated once
    if (isConstant(expr)) {
      // Evaluating with a null context is valid here because the dependency check has shown the
      // expression reads nothing from the context.
      return new Constant(expr.toXObject(null));
    }
    // the visit methods replace expr_ with the simplified form; if they
    // leave it untouched, the original expression is returned
    Expression oldExpr = setExpr(expr);
    expr.accept(this);
    // setExpr hands back whatever the visit left in expr_ and restores the caller's node in the
    // same step.
    return setExpr(oldExpr);
  }
  
  private Expression setExpr(Expression expr) {
    Expression old = expr_;
    expr_ = expr;
    return old;
  }
  
  private boolean isConstant(Expression expr) {
    return expr.getContextDependencies() == Expression.DEP_NONE;
  }
  
  private Expression getConstant(boolean value) {
    return new Constant(XBoolean.getBoolean(value));
  }
  
  /**
   * Arithmetic nodes are always rebuilt, even when neither child changed. A node that is constant
   * as a whole was already folded in simplify before reaching here.
   */
  public void add(Expression expr, Expression lhs, Expression rhs) {
    expr_ = new Add(simplify(lhs), simplify(rhs));
  }

  public void and(Expression expr, Expression lhs, Expression rhs) {
    lhs = simplify(lhs);
    rhs = simplify(rhs);
    // Children are simplified first, so a constant operand is already a Constant here. A false
    // constant makes the whole 'and' false; a true one keeps the 'and' so the result stays
    // boolean. For example, 'true() and $x' stays an 'and' rather than becoming '$x'.
    if (isConstant(lhs)) {
      // the first is constant
      expr_ = (!lhs.toBooleanValue(null)) ? getConstant(false) : new And(lhs, rhs);
    }
    else if (isConstant(rhs)) {
      // just the second one
      expr_ = (!rhs.toBooleanValue(null)) ? getConstant(false) : new And(lhs, rhs);
    }
    else {
      expr_ = new And(lhs, rhs);
    }
  }

  /**
   * CompareFactory picks the comparison node from the simplified operands; the original type codes
   * are not passed on.
   */
  public void compare(Expression expr, Expression lhs, int lhsType, Equality equality, Expression rhs, int rhsType) {
    expr_ = CompareFactory.createEquals(simplify(lhs), equality, simplify(rhs));
  }

  public void compare(Expression expr, Expression lhs, int lhsType, Relation relation, Expression rhs, int rhsType) {
    expr_ = CompareFactory.createRelate(simplify(lhs), relation, simplify(rhs));
  }

  public void constant(Expression expr, XObject object) {
  }

  public void docElement(Expression expr, NodeNameTest nameTest) {
  }

  public void divide(Expression expr, Expression lhs, Expression rhs) {
    expr_ = new Divide(simplify(lhs), simplify(rhs));
  }

  /**
   * Arguments are simplified into a fresh array, and the copy comes from the function's type, so
   * the visited function's own arguments are not replaced. Any failure while copying is wrapped in
   * an XPathException that names the function.
   */
  public void function(Function function) {
    Expression[] simplified = new Expression[function.getArgumentCount()];
    for (int i = 0; i < simplified.length; ++i) {
      simplified[i] = simplify(function.getArgument(i));
    }
    
    try {
      function = function.getFunctionType().copyFunction(function);
    }
    catch (Exception e) {
      throw new XPathException("cannot instantiate function '" + function.getFunctionType().name + "'", e);
    }
    function.setArguments(simplified);
    
    // expr was set originally in simplify()
    expr_ = function;
  }

  public void invalid(Expression expr, String message, String error) {
  }

  /**
   * A step with no predicate is left as it is. A step with a predicate is rebuilt by
   * FilteredLocationStep.create from a bare step with the same axis and test plus the simplified
   * predicate.
   */
  public void locationStep(Expression expr, Axis axis, NodeTest nodeTest, Expression predicate, boolean useForwardProximity, boolean isUniqueFilter) {
    if (predicate != null) {
      expr_ = FilteredLocationStep.create(new SimpleLocationStep(axis, nodeTest), simplify(predicate));
    }
  }

  public void modulo(Expression expr, Expression lhs, Expression rhs) {
    expr_ = new Modulo(simplify(lhs), simplify(rhs));
  }

  public void multiply(Expression expr, Expression lhs, Expression rhs) {
    expr_ = new Multiply(simplify(lhs), simplify(rhs));
  }

  public void negate(Expression expr, Expression innerExpr) {
    expr_ = new Negate(simplify(innerExpr));
  }

  public void or(Expression expr, Expression lhs, Expression rhs) {
    lhs = simplify(lhs);
    rhs = simplify(rhs);
    // This mirrors 'and': a true constant operand makes the result true, and a false one keeps
    // the 'or' so the result stays boolean.
    if (isConstant(lhs)) {
      // the first is constant
      expr_ = lhs.toBooleanValue(null) ? getConstant(true) : new Or(lhs, rhs);
    }
    else if (isConstant(rhs)) {
      // just the second one
      expr_ = rhs.toBooleanValue(null) ? getConstant(true) : new Or(lhs, rhs);
    }
    else {
      expr_ = new Or(lhs, rhs);
    }
  }

  public void parenthesis(Expression expr, Expression innerExpr) {
    expr_ = new ParenthesisExpression(simplify(innerExpr));
  }

  public void path(Expression expr, Expression lhs, Expression rhs) {
    expr_ = new ComposedPath(simplify(lhs), simplify(rhs));
  }

  public void path(Expression expr, Expression[] steps) {
    // An empty or single-step path is kept as it is, without simplifying its step.
    if (steps.length <= 1) {
      return;
    }
    // The path is rebuilt only when some step came back as a different object, so an unchanged
    // path keeps its original instance.
    boolean changed = false;
    Expression[] simplified = new Expression[steps.length];
    for (int i = 0; i < steps.length; ++i) {
      simplified[i] = simplify(steps[i]);
      if (simplified[i] != steps[i]) {
        changed = true;
      }
    }
    if (changed) {
      expr_ = simplified[0];
      for (int i = 1; i < steps.length; ++i) {
        // Steps are folded left to right into nested chains: for steps a, b, c the result is
        // chain(chain(a, b), c). Every step after the first must still be a LocationStep after
        // simplifying, or the cast throws ClassCastException.
        expr_ = new LocationStepChain(expr_, (LocationStep)simplified[i]);
      }
    }
  }

  public void predicate(Expression expr, Expression nodeSetExpr, Expression predicate, boolean useForwardProximity) {
    expr_ = new PredicateExpression(simplify(nodeSetExpr), simplify(predicate), useForwardProximity);
  }

  public void subtract(Expression expr, Expression lhs, Expression rhs) {
    expr_ = new Subtract(simplify(lhs), simplify(rhs));
  }

  public void union(Expression expr, Expression lhs, Expression rhs) {
    expr_ = new Union(simplify(lhs), simplify(rhs));
  }

  public void variableReference(Expression expr, VariableName name) {
  }

  /**
   * The node currently being simplified; simplify sets it and the visit methods replace it with
   * the rebuilt form.
   */
  private Expression expr_;

}
