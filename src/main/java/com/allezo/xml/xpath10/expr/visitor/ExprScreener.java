/*
 * Walks an expression tree depth first. It descends into every operand, function argument,
 * predicate and path step, but does nothing at each node itself. Binary nodes visit the left
 * operand before the right. Leaf kinds such as constants, variable references and document
 * elements keep the inherited no-op from ExprVisitorImpl. A subclass can override the callback for
 * one node kind; calling super from that override keeps the descent going below the node.
 */
package com.allezo.xml.xpath10.expr.visitor;

import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;

/**
 * Visits every node of an expression tree. 
 */
public class ExprScreener
  extends ExprVisitorImpl {

  public void and(Expression expr, Expression lhs, Expression rhs) {
    lhs.accept(this);
    rhs.accept(this);
  }

  public void add(Expression expr, Expression lhs, Expression rhs) {
    lhs.accept(this);
    rhs.accept(this);
  }

  public void compare(Expression expr, Expression lhs, int lhsType, Equality equality, Expression rhs, int rhsType) {
    lhs.accept(this);
    rhs.accept(this);
  }

  public void compare(Expression expr, Expression lhs, int lhsType, Relation relation, Expression rhs, int rhsType) {
    lhs.accept(this);
    rhs.accept(this);
  }

  public void divide(Expression expr, Expression lhs, Expression rhs) {
    lhs.accept(this);
    rhs.accept(this);
  }

  /**
   * Arguments are visited in index order, so a function with zero arguments visits nothing.
   */
  public void function(Function function) {
    int argCount = function.getArgumentCount();
    for (int i = 0; i < argCount; ++i) {
      function.getArgument(i).accept(this);
    }
  }

  /**
   * A bare step has nothing below it; only its predicate, when present, is an expression to
   * descend into. The axis and node test are not expressions and are not visited.
   */
  public void locationStep(Expression expr, Axis axis, NodeTest nodeTest, Expression predicate, boolean useForwardProximity, boolean isUniqueFilter) {
    if (predicate != null) {
      predicate.accept(this);
    }
  }

  public void modulo(Expression expr, Expression lhs, Expression rhs) {
    lhs.accept(this);
    rhs.accept(this);
  }

  public void multiply(Expression expr, Expression lhs, Expression rhs) {
    lhs.accept(this);
    rhs.accept(this);
  }

  public void negate(Expression expr, Expression innerExpr) {
    innerExpr.accept(this);
  }

  public void or(Expression expr, Expression lhs, Expression rhs) {
    lhs.accept(this);
    rhs.accept(this);
  }

  public void parenthesis(Expression expr, Expression innerExpr) {
    innerExpr.accept(this);
  }

  public void path(Expression expr, Expression lhs, Expression rhs) {
    lhs.accept(this);
    rhs.accept(this);
  }

  /**
   * Steps are visited in array order, so a subclass sees them left to right.
   */
  public void path(Expression expr, Expression[] steps) {
    for (int i = 0; i < steps.length; ++i) {
      steps[i].accept(this);
    }
  }

  /**
   * Both parts are visited with no null check, so a predicate node must carry both a node-set
   * expression and a predicate.
   */
  public void predicate(Expression expr, Expression nodeSetExpr, Expression predicate, boolean useForwardProximity) {
    nodeSetExpr.accept(this);
    predicate.accept(this);
  }

  public void subtract(Expression expr, Expression lhs, Expression rhs) {
    lhs.accept(this);
    rhs.accept(this);
  }

  public void union(Expression expr, Expression lhs, Expression rhs) {
    lhs.accept(this);
    rhs.accept(this);
  }
 
}
