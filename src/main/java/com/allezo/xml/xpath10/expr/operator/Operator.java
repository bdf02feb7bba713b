package com.allezo.xml.xpath10.expr.operator;

import com.allezo.xml.xpath10.expr.Expression;

/**
 * XPath binary operator.
 */
public interface Operator extends Expression
{
	/**
	 * Get the left-hand-side operand expression.
	 * 
	 * @return
	 *		The left operand.
	 */
	public Expression getLhs ();
	
	/**
	 * Get the right-hand-side operand expression.
	 * 
	 * @return
	 *		The right operand.
	 *      
	 */
	public Expression getRhs ();
}
