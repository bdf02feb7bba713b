/*
 * Multiplies the two operand numbers evaluated by the inherited numeric operator, and reports
 * itself to visitors as a multiply node.
 */
package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;

/**
 * A <tt>Multiply</tt> expression.
 */
public class Multiply extends NumericOperator
{
	public Multiply (Expression lhs, Expression rhs)
	{
		super (lhs, rhs);
	}

	protected double toNumberValue (double n1, double n2)
	{
		// Plain double product, so an infinite operand times zero gives NaN.
		return n1 * n2;
	}
	
	public void accept (ExpressionVisitor visitor)
	{
		visitor.multiply (this, lhs_, rhs_);
	}
}
