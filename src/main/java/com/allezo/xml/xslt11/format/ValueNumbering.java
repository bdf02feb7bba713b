package com.allezo.xml.xslt11.format;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xslt11.XsltContext;

/**
  * Implements 'value' numbering as defined by XSL Transformations.
  *
  * @see com.allezo.xml.xslt11.format.Numbering
  */

public class ValueNumbering extends Numbering
{
	private Expression expr_;

	
	/**
	 * Constructs a new instance.
	 *
	 * @param expr the &quot;value&quot; expression
	 */
	public ValueNumbering(Expression expr)
	{
		expr_ = expr;
	}


	/**
	 * Returns the &quot;value&quot; expression.
	 *
	 * @return the &quot;value&quot; expression
	 */
	public Expression getExpression()
	{
		return expr_;
	}

	
	/**
	 * Implements the method defined by <code>Numbering</code>.
	 *
	 * @param context the execution context
	 * @return a single element array containing the rounded number value
	 */
	protected int[] getNumbers(XsltContext context)
	{
		double number = expr_.toNumberValue(context);

		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2. NaN gives 0.
		return new int[] {(int)Math.round(number)};
	}
}
