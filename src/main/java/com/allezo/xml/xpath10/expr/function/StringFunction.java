package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.StringExpression;

/**
 * The string XPath functions extend <code>StringFunction</code>.
 * A <code>StringFunction</code> subclass will implement the
 * <code>toStringValue</code> method.
 * This class simplifies the implementation of the <code>Function</code>
 * interface.
 * <p />
 * A <code>StringFunction</code> extends to <code>StringExpression</code>
 * essentially allowing functions that produce strings to appear in string
 * expressions.
 *
 */
public abstract class StringFunction extends StringExpression implements Function {


    //**************************************************************************

    public void setArguments ( Expression[] args ) {
        // A wrong argument count throws XPathException. Null or empty becomes the shared
        // NULL_ARGUMENTS; any other array is kept as given, not copied.
        arguments_ = getFunctionType().normArguments(args);
    }
    /**
     * No range check beyond the array's own; the index must be below getArgumentCount().
     */
    public Expression getArgument ( int i ) { return arguments_[i]; }
    public int getArgumentCount ( ) { return arguments_.length; }


    //**************************************************************************

    public int getContextDependencies ( ) {
        // OR of every argument's dependency bits, so no arguments gives 0. NodeFunctionType adds
        // bit 8 when the argument is omitted.
        return getFunctionType().getContextDependencies(arguments_);
    }


    //**************************************************************************

    public void accept ( ExpressionVisitor v ) { v.function(this); }


    //**************************************************************************

    public void replaceExpression ( Expression oldExpr, Expression newExpr ) {
        replaceExpression(oldExpr, newExpr, arguments_);
    }


    //**************************************************************************

    /** The arguments passed to the function. */
    protected Expression[] arguments_ = NULL_ARGUMENTS;


}
