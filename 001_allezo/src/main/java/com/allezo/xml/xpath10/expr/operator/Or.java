package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;

/**
 * An <tt>Or</tt> expression.
 */
public class Or extends BooleanOperator
{
	private String operator_;

	public Or (Expression lhs, Expression rhs)
	{
		super (lhs, rhs);
	}

	/**
	 * When the lhs is true it is the result, and the rhs is never evaluated, so its side effects
	 * do not happen.
	 */
	public boolean toBooleanValue (XPathContext context)
	{
		/* Short-circuit: the rhs is only evaluated if the lhs is false. */
		
		boolean result = lhs_.toBooleanValue (context);
		
		if (!result)
		{
			result = rhs_.toBooleanValue (context);
		}

		return result;
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.or (this, lhs_, rhs_);
	}
}
