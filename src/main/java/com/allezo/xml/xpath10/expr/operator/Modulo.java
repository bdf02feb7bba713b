/*
 * Computes the remainder of the two operand numbers, and reports itself to visitors as a modulo
 * node.
 */
package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;

/**
 * A <tt>Modulo</tt> expression.
 */
public class Modulo extends NumericOperator
{
	public Modulo (Expression x, Expression y)
	{
		super (x, y);
	}

	protected double toNumberValue (double n1, double n2)
	{
		// Java % on doubles keeps the sign of n1, so -5 % 3 gives -2.0, and a zero n2 gives NaN.
		return n1 % n2;
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.modulo (this, lhs_, rhs_);
	}
}
