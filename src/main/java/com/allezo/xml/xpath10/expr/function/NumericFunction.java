package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.NumericExpression;

/**
 * The numeric XPath functions extend <code>NumericFunction</code>.
 * This class simplifies the implementation of the <code>Function</code>
 * interface.
 * <p />
 * A <code>NumericFunction</code> extends to <code>NumericExpression</code>
 * allowing functions to appear in numeric expressions.
 *
 */
public abstract class NumericFunction extends NumericExpression implements Function {


    //**************************************************************************

    public void setArguments ( Expression[] args ) {
        // A wrong argument count throws XPathException. Null or empty becomes the shared
        // NULL_ARGUMENTS; any other array is kept as given, not copied.
        arguments_ = getFunctionType().normArguments(args);
    }
    public Expression getArgument ( int i ) { return arguments_[i]; }
    public int getArgumentCount ( ) { return arguments_.length; }


    //**************************************************************************

    public int getContextDependencies ( ) {
        // OR of every argument's dependency bits, so no arguments gives 0. Subclasses that read
        // the context themselves override this, as Last and Position do.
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
