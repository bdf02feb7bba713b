/*
 * Adds the two operand numbers evaluated by the inherited numeric operator, and reports itself to
 * visitors as an add node.
 */
package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;

/**
 * An <tt>Add</tt> expression.
 */
public class Add extends NumericOperator
{
	public Add (Expression lhs, Expression rhs)
	{
		super (lhs, rhs);
	}

	protected double toNumberValue (double n1, double n2)
	{
		// Plain double addition, so a NaN operand gives NaN.
		return n1 + n2;
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.add (this, lhs_, rhs_);
	}
}
