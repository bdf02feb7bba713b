package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.NodeSetExpression;

/**
 * Base class for Xpath node set {@link
 * com.allezo.xml.xpath10.expr.operator.Operator}.
 * 
 * @see com.allezo.xml.xpath10.expr.operator.Union
 * @see com.allezo.xml.xpath10.expr.path.ComposedPath
 */
public abstract class NodeSetOperator extends NodeSetExpression implements Operator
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
	 * Create a new node set operator.
	 * 
	 * @param lhs
	 *		The left operand.
	 * @param rhs
	 *		The right operand.
	 */
	public NodeSetOperator (Expression lhs, Expression rhs)
	{
		// Null operands are rejected at construction, so the methods below can dereference both
		// sides.
		if (lhs == null)
		{
			throw new IllegalArgumentException ("lhs is null");
		}

		if (rhs == null)
		{
			throw new IllegalArgumentException ("rhs is null");
		}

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
	 * Matching is by identity; a node shared by both sides is replaced on both. A null replacement
	 * is not rejected here.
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
