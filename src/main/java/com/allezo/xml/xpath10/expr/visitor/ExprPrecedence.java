/*
 * Classifies the root of an expression tree by visiting it once. getPrecedence reports how tightly
 * its top operator binds, and isComplexNodeSetExpr reports whether the root is a path or a union.
 * Each query resets a field, dispatches through accept, and reads back whatever the matching visit
 * method wrote. Node kinds with no override here keep the inherited no-op, so the reset value
 * comes back. The two fields are plain instance state, so concurrent calls on one instance share
 * them.
 */
package com.allezo.xml.xpath10.expr.visitor;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;

/**
 * Get the precedence level of an expression. 
 */
public class ExprPrecedence
  extends ExprVisitorImpl
{
  /**
   * Levels rise with binding strength: OR binds loosest at 0 and MULTIPLICATIVE binds tightest at
   * 5. MIN and MAX bound that range.
   */
  public static final int
    OR = 0,
    AND = 1,
    EQUALITY = 2,
    RELATIONAL = 3,
    ADDITIVE = 4,
    MULTIPLICATIVE = 5,
    MIN = OR,
    MAX = MULTIPLICATIVE;
  
  /**
   * Nodes that are not binary arithmetic, logical or comparison operators fall through to the
   * no-op and report MULTIPLICATIVE, the tightest level. That covers constants, functions, paths,
   * negation, parentheses and union. For example, 'a or b' yields 0 and '$x' yields 5.
   */
  public int getPrecedence(Expression expr) {
    precedence_ = MULTIPLICATIVE;
    expr.accept(this);
    return precedence_;
  }
  
  /**
   * Only the two path forms and union set the flag. A single location step or a predicate
   * expression reports false.
   */
  public boolean isComplexNodeSetExpr(Expression expr) {
    isComplexNodeSetExpr_ = false;
    expr.accept(this);
    return isComplexNodeSetExpr_;
  }
  
  public void add(Expression expr, Expression lhs, Expression rhs) {
    precedence_ = ADDITIVE;
  }
  
  public void and(Expression expr, Expression lhs, Expression rhs) {
    precedence_ = AND;
  }
  
  public void compare(Expression expr, Expression lhs, int lhsType, Equality equality, Expression rhs, int rhsType) {
    precedence_ = EQUALITY;
  }
  
  public void compare(Expression expr, Expression lhs, int lhsType, Relation relation, Expression rhs, int rhsType) {
    precedence_ = RELATIONAL;
  }
  
  public void path(Expression expr, Expression lhs, Expression rhs) {
    isComplexNodeSetExpr_ = true;
  }
  
  public void path(Expression expr, Expression[] steps) {
    isComplexNodeSetExpr_ = true;
  }
  
  public void divide(Expression expr, Expression lhs, Expression rhs) {
    precedence_ = MULTIPLICATIVE;
  }
  
  public void modulo(Expression expr, Expression lhs, Expression rhs) {
    precedence_ = MULTIPLICATIVE;
  }
  
  public void multiply(Expression expr, Expression lhs, Expression rhs) {
    precedence_ = MULTIPLICATIVE;
  }
  
  public void or(Expression expr, Expression lhs, Expression rhs) {
    precedence_ = OR;
  }
  
  public void subtract(Expression expr, Expression lhs, Expression rhs) {
    precedence_ = ADDITIVE;
  }
  
  public void union(Expression expr, Expression lhs, Expression rhs) {
    isComplexNodeSetExpr_ = true;
  }

  private int precedence_;
  private boolean isComplexNodeSetExpr_;
  
}
