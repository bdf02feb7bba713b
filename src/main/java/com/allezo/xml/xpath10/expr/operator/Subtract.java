package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;

/**
 * A <tt>Subtract</tt> expression.
 */
public class Subtract extends NumericOperator
{
	public Subtract (Expression lhs, Expression rhs)
	{
		super (lhs, rhs);
	}

	/**
	 * Plain double subtraction: Infinity - Infinity is NaN, and NaN spreads through the result.
	 */
	protected double toNumberValue (double n1, double n2)
	{
		return n1 - n2;
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.subtract (this, lhs_, rhs_);
	}
}
