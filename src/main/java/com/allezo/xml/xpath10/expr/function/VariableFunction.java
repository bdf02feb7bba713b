/*
 * Base for extension functions that act as variable references while offering the Function
 * argument API. Arguments pass through the normalization of the type from getFunctionType(). Type
 * lookup, context dependencies and expression replacement then all read that same array.
 * getFunctionType() must therefore return a usable type before setArguments runs.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.VariableExpression;

/**
 * Abstract implementation of {@link Function} and {@link VariableExpression}.
 * This class is useful for extention functions that act as variable
 * references.
 */
public abstract class VariableFunction extends VariableExpression
    implements Function
{
    public void setArguments(Expression[] expressions)
    {
        // Keeps what normArguments returns, so argument count and positions follow the function
        // type's normalized form rather than the raw input.
        arguments_ = getFunctionType().normArguments(expressions);
    }
    
    public Expression getArgument(int index) { return arguments_[index]; }
    
    protected Expression getArgumentImpl(int index)
    {
        return arguments_[index];
    }
    
    protected void setArgumentImpl(int index, Expression expression)
    {
        arguments_[index] = expression;
    }
    
    public int getArgumentCount()
    {
        return arguments_.length;
    }
    
    protected int getArgumentTypeImpl(int index, int exprResultType)
    {
        // The declared type comes only from the function type by position, and exprResultType is
        // ignored.
        return getFunctionType().getArgumentType(index);
    }
    
    public int getContextDependencies()
    {
        return getFunctionType().getContextDependencies(arguments_);
    }
    
    public void accept(ExpressionVisitor visitor)
    {
        visitor.function(this);
    }
    
    public void replaceExpression(Expression oldExpr, Expression newExpr)
    {
        replaceExpression(oldExpr, newExpr, arguments_);
    }
    
    /**
     * Holds NULL_ARGUMENTS until setArguments replaces it.
     */
    protected Expression arguments_[] = NULL_ARGUMENTS;
}
