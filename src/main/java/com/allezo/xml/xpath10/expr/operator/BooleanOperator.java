package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.expr.BooleanExpression;
import com.allezo.xml.xpath10.expr.Expression;

/**
 * Base class for XPath boolean {@link
 * com.allezo.xml.xpath10.expr.operator.Operator}.
 * 
 * @see com.allezo.xml.xpath10.expr.operator.And
 * @see com.allezo.xml.xpath10.expr.operator.Or
 */
public abstract class BooleanOperator extends BooleanExpression implements Operator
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
	 * Create a new boolean operator.
	 * 
	 * @param lhs
	 *		The left operand.
	 * @param rhs
	 *		The right operand.
	 */
	public BooleanOperator (Expression lhs, Expression rhs)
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
		// The flags of both operands are OR-ed, so the operator depends on anything either side
		// depends on.
		return lhs_.getContextDependencies () |
			rhs_.getContextDependencies ();
	}

	/**
	 * Matching is by identity, not equals; if the same instance sits on both sides, both are
	 * replaced.
	 */
	public void replaceExpression (Expression oldExpr, Expression newExpr)
	{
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
