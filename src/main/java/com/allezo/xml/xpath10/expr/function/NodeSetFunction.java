package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.NodeSetExpression;

/**
 * The <code>NodeSetFunction</code> is superclass of all XPath functions that
 * produce a node set.
 * A <code>NodeSetFunction</code> subclass will implement the
 * <code>toNodeSet</code> method.
 * <p />
 * A <code>NodeSetFunction</code> extends to <code>NodeSetExpression</code>
 * allowing functions to appear in node-set expressions.
 *
 */
public abstract class NodeSetFunction extends NodeSetExpression implements Function {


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
        // the context themselves, such as Id, add their own bits.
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
