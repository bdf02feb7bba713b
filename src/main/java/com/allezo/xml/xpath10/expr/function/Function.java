package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathException;
import com.allezo.xml.xpath10.expr.Expression;

/**
 * Interface implemented by all XPath functions.
 * <p />
 * An XPath function is an expression that takes zero or more expressions as
 * arguments.  The value is calculated at evaluation time by plugging in the
 * value of the arguments and executing one or more calculation steps.
 *
 */
public interface Function extends Expression {

    /**
     * Shared zero-length array held instead of null, so getArgumentCount and loops over arguments
     * need no null check. Because it is empty, sharing it is harmless.
     */
    public static final Expression[] NULL_ARGUMENTS = new Expression[0];

    /**
     * The classes shown return one static TYPE each; isFunctionInstance compares this result by
     * identity.
     */
    public FunctionType getFunctionType ( );

    /**
     * Set the arguments of the function.
     *
     * @param args
     *        the argument expressions passed to this function.
     *
     * @throws XPathException
     *         if the argument count does not match that expected by
     *         the function.
     */
    public void setArguments ( Expression[] args ) throws XPathException;

    /**
     * Get an argument of the function.
     *
     * @param i
     *        the index of the argument (in - range).
     *
     * @return an <code>Expression</code>, never <code>null</code>.
     */
    public Expression getArgument ( int i );

    /**
     * Get the argument count.
     *
     * @return the argument count.
     */
    public int getArgumentCount ( );

}
