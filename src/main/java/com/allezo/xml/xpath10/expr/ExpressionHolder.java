package com.allezo.xml.xpath10.expr;

/**
 * This interface needs to be implemented by both Expressions and LocationPathStep's.
 * 
 */
public interface ExpressionHolder {
	/**
	 * Replaces an Expression at this level.
	 * @param oldExpr Old Expression that needs to be replaced.
	 * @param newExpr New Expression to replace old Epression with.
	 */
	void replaceExpression(Expression oldExpr, Expression newExpr); 
}
