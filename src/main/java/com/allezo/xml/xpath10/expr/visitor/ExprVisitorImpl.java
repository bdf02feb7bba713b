/*
 * Gives every ExpressionVisitor callback an empty body, so a visitor can extend it and override
 * only the node kinds it handles. Any other node that reaches it through accept is ignored.
 * ExprPrecedence relies on this to keep its default values for nodes it does not handle.
 * ExprScreener overrides the composite kinds to walk into their children.
 */
package com.allezo.xml.xpath10.expr.visitor;

import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;
import com.allezo.xml.xpath10.object.XObject;

/**
 * Implementation of the expression visitor that does nothing.
 */
public class ExprVisitorImpl
  implements ExpressionVisitor
{
  public void and(Expression expr, Expression lhs, Expression rhs) {
  }

  public void add(Expression expr, Expression lhs, Expression rhs) {
  }

  public void compare(Expression expr, Expression lhs, int lhsType, Equality equality, Expression rhs, int rhsType) {
  }

  public void compare(Expression expr, Expression lhs, int lhsType, Relation relation, Expression rhs, int rhsType) {
  }

  /**
   * Leaf callbacks such as constant, docElement, variableReference and invalid have no child
   * expressions, so an override here can only inspect the node itself.
   */
  public void constant(Expression expr, XObject object) {
  }

  public void docElement(Expression expr, NodeNameTest nameTest) {
  }

  public void divide(Expression expr, Expression lhs, Expression rhs) {
  }

  /**
   * Functions arrive as a single Function object instead of the expression and its parts, so
   * overrides read arguments through getArgument.
   */
  public void function(Function function) {
  }

  public void invalid(Expression expr, String message, String error) {
  }

  /**
   * predicate is null for a step without one, as the other visitors check before using it. The two
   * boolean flags are passed through to overrides only.
   */
  public void locationStep(Expression expr, Axis axis, NodeTest nodeTest, Expression predicate, boolean useForwardProximity, boolean isUniqueFilter) {
  }

  public void modulo(Expression expr, Expression lhs, Expression rhs) {
  }

  public void multiply(Expression expr, Expression lhs, Expression rhs) {
  }

  public void negate(Expression expr, Expression innerExpr) {
  }

  public void or(Expression expr, Expression lhs, Expression rhs) {
  }

  public void parenthesis(Expression expr, Expression innerExpr) {
  }

  public void path(Expression expr, Expression lhs, Expression rhs) {
  }

  /**
   * The two path overloads differ in shape: a pair of sub-expressions, or a flat array of steps.
   * Overriding one does not cover the other.
   */
  public void path(Expression expr, Expression[] steps) {
  }

  public void predicate(Expression expr, Expression nodeSetExpr, Expression predicate, boolean useForwardProximity) {
  }

  public void subtract(Expression expr, Expression lhs, Expression rhs) {
  }

  public void union(Expression expr, Expression lhs, Expression rhs) {
  }

  public void variableReference(Expression expr, VariableName name) {
  }

}
