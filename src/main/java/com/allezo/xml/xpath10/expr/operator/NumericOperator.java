package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.NumericExpression;

/**
 * Base class for XPath numeric {@link
 * com.allezo.xml.xpath10.expr.operator.Operator}.
 * 
 * @see com.allezo.xml.xpath10.expr.operator.Multiply
 * @see com.allezo.xml.xpath10.expr.operator.Divide
 * @see com.allezo.xml.xpath10.expr.operator.Add
 * @see com.allezo.xml.xpath10.expr.operator.Subtract
 * @see com.allezo.xml.xpath10.expr.operator.Modulo
 */
public abstract class NumericOperator extends NumericExpression implements Operator
{
	/**
	 * The left-hand-side expression operand.
	 */
	protected Expression lhs_;
	
	/**
	 * The right-hand-side expression operand.
	 */
	protected Expression rhs_;

	/**
	 * Create a new numeric operator.
	 * 
	 * @param lhs
	 *		The left operand.
	 * @param rhs
	 *		The right operand.
	 */
	public NumericOperator (Expression lhs, Expression rhs)
	{
		// Operands are not null-checked here; a null operand is only hit on evaluation or
		// dependency queries.
		lhs_ = lhs;
		rhs_ = rhs;
	}

	public Expression getLhs ()
	{
		return lhs_;
	}

	public Expression getRhs ()
	{
		return rhs_;
	}

	public int getContextDependencies ()
	{
		return lhs_.getContextDependencies () |
			rhs_.getContextDependencies ();
	}

	public double toNumberValue (XPathContext context)
	{
		// Java evaluates arguments left to right, so the lhs is always computed before the rhs.
		return toNumberValue (lhs_.toNumberValue (context), rhs_.toNumberValue (context));
	}

	/**
	 * Subclasses supply only the arithmetic on the two already converted numbers.
	 */
	protected abstract double toNumberValue (double n1, double n2);

	public void replaceExpression (Expression oldExpr, Expression newExpr)
	{
		// Matching is by identity; a node shared by both sides is replaced on both.
		if (lhs_ == oldExpr)
		{
			lhs_ = newExpr;
		}
		
		if (rhs_ == oldExpr)
		{
			rhs_ = newExpr;
		}
	}
}
