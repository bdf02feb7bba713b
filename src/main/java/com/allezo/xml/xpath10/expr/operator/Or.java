/*
 * Evaluates a logical or of two operands and reads the right one only when the left one is false.
 * It also combines the operands' filter-position and filter-result-size bounds into one bound.
 */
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

	public int getMaxFilterPosition ()
	{
		int lpos = lhs_.getMaxFilterPosition ();
		int rpos = rhs_.getMaxFilterPosition ();
		// A 0 from either side gives 0, otherwise the larger one, e.g. 2 and 5 give 5.
		return (lpos == 0 || rpos == 0) ? 0 : Math.max (lpos, rpos);
	}

	public int getMaxFilterResultSize ()
	{
		int lsize = lhs_.getMaxFilterResultSize ();
		int rsize = rhs_.getMaxFilterResultSize ();
		// A 0 from either side gives 0, otherwise the sum, e.g. 2 and 3 give 5.
		return (lsize == 0 || rsize == 0) ? 0 : (lsize + rsize);
	}

	public void accept (ExpressionVisitor visitor)
	{
		visitor.or (this, lhs_, rhs_);
	}
}
