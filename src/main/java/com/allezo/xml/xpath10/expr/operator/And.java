package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;

/**
 * An <tt>And</tt> expression.
 */
public class And extends BooleanOperator
{
	public And (Expression lhs, Expression rhs)
	{
		super (lhs, rhs);
	}

	/**
	 * When the lhs is false it is the result, and the rhs is never evaluated, so its side effects
	 * do not happen.
	 */
	public boolean toBooleanValue (XPathContext context)
	{
		/* Short-circuit: the rhs is only evaluated if the lhs is true. */
		
		boolean result = lhs_.toBooleanValue (context);
		
		if (result)
		{
			result = rhs_.toBooleanValue (context);
		}
		
		return result;
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.and (this, lhs_, rhs_);
	}
}
