/*
 * Divides the left operand's number by the right one's, and reports itself to visitors as a divide
 * node.
 */
package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;

/**
 * A <tt>Divide</tt> expression.
 */
public class Divide extends NumericOperator
{
	protected double toNumberValue (double x, double y)
	{
		// Java double division never throws: 1/0 gives Infinity and 0/0 gives NaN.
		return x / y;
	}

	public Divide (Expression x, Expression y)
	{
		super (x, y);
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.divide (this, lhs_, rhs_);
	}
}
