/*
 * Callback interface for walking an expression tree. Each method matches one kind of expression
 * and receives the expression itself first, then its parts, so an implementation can recurse into
 * whichever children it needs.
 */
package com.allezo.xml.xpath10.expr;

import com.allezo.xml.xpath10.VariableName;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeNameTest;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.object.Equality;
import com.allezo.xml.xpath10.object.Relation;
import com.allezo.xml.xpath10.object.XObject;

/**
 * This visitor walks an expression parse tree one call at a time.
 * 
 */
public interface ExpressionVisitor {
	void and(Expression expr, Expression left, Expression right);
	void add(Expression expr, Expression left, Expression right);
	/**
	 * The two compare overloads are told apart by operator type, Equality or Relation, and each
	 * one also receives both sides' result types.
	 */
	void compare(Expression expr, Expression left, int leftType, Equality operator, Expression right, int rightType);
	void compare(Expression expr, Expression left, int leftType, Relation operator, Expression right, int rightType);
	void constant(Expression expr, XObject obj);
	void docElement(Expression expr, NodeNameTest test);
	void divide(Expression expr, Expression left, Expression right);
	/**
	 * A function arrives as the Function alone, with no separate expression argument.
	 */
	void function(Function funct);
	void invalid(Expression expr, String prefix, String error);
	void locationStep(Expression expr, Axis axis, NodeTest test, Expression predicate, boolean forward, boolean procPos);
	void modulo(Expression expr ,Expression left, Expression right);
	void multiply(Expression expr, Expression left, Expression right);
	void negate(Expression expr, Expression right);
	void or(Expression expr, Expression left, Expression right);
	void parenthesis(Expression expr, Expression nodeset);
	/**
	 * A path comes either as a left/right pair or as an array of steps.
	 */
	void path(Expression expr, Expression left, Expression right);
	void path(Expression expr, Expression[] steps);
	void predicate(Expression expr, Expression base, Expression predicate, boolean forward);
	void subtract(Expression expr, Expression left, Expression right);
	void union(Expression expr, Expression left, Expression right);
	void variableReference(Expression expr, VariableName name);
}
