/*
 * Describes an XPath function signature: its name, the allowed range of argument counts and the
 * expected type of each argument. Function implementations each hold one shared instance and route
 * setArguments through normArguments, which checks the count and substitutes the shared empty
 * array for null or empty input. getContextDependencies merges the dependency flags of the
 * arguments, and subclasses such as NodeFunctionType add their own.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.xpath10.XPathException;
import com.allezo.xml.xpath10.expr.Expression;

/**
 * Defines an XPath function.
 *
 */
public class FunctionType {


    //**************************************************************************

    /**
     * The name of the function, as it appears in calling expressions.
     */
    public final String name;

    /**
     * Both bounds are inclusive; Integer.MAX_VALUE serves as an open upper bound, as for concat.
     */
    public final int minArgumentCount;
    public final int maxArgumentCount;

    /**
     * This type applies to every position when argumentTypes_ is null; a per-position array, when
     * given, takes precedence.
     */
    private int defaultArgumentType_;
    private int[] argumentTypes_;


    //**************************************************************************

    public FunctionType ( String name ) {
        // Used for no-argument functions such as false, last and position: both bounds are 0, and
        // the argument type is never consulted.
        this(name, 0,0);
    }

    public FunctionType ( String name, int argumentType, int argumentCount ) {
        this(name, argumentType, argumentCount, argumentCount);
    }

    public FunctionType ( String name, int argumentType, int minArgumentCount, int maxArgumentCount ) {
        this(name, argumentType, null, minArgumentCount, maxArgumentCount);
    }

    public FunctionType ( String name, int[] argumentTypes,  int minArgumentCount, int maxArgumentCount ) {
        this(name, 0, argumentTypes, minArgumentCount, maxArgumentCount);
    }

    /**
     * Rejects a negative minimum or a maximum below the minimum, so (2, 1) throws while (0, 0) is
     * allowed.
     */
    private FunctionType ( String name, int defaultArgumentType, int[] argumentTypes, int minArgumentCount, int maxArgumentCount ) {
        if ( minArgumentCount < 0 )
            throw new IllegalArgumentException("minArgumentCount cannot be negative");
        if ( maxArgumentCount < minArgumentCount )
            throw new IllegalArgumentException("maxArgumentCount cannot be less than minArgumentCount");
        this.name = name;
        this.minArgumentCount = minArgumentCount;
        this.maxArgumentCount = maxArgumentCount;
        defaultArgumentType_ = defaultArgumentType;
        argumentTypes_ = argumentTypes;
    }


    //**************************************************************************

    public boolean checkArgumentCount ( int argsCount ) {
        return ( argsCount >= minArgumentCount && argsCount <= maxArgumentCount );
    }

    public Expression[] normArguments ( Expression[] args ) {
        // A null array counts as zero arguments. For concat a single argument fails the 2..MAX
        // check and throws XPathException. For a 0..1 function, null or empty input returns
        // NULL_ARGUMENTS, so the stored array is never null.
        int argsLen = ( args == null ) ? 0 : args.length;
        if ( !checkArgumentCount(argsLen) )
            throw new XPathException(
                "function "+name+" does not take "+argsLen+" arguments"
            );
        return ( argsLen == 0 ) ? Function.NULL_ARGUMENTS : args;
    }

    public int getArgumentType ( int i ) {
        if ( i >= maxArgumentCount )
            throw new IllegalArgumentException("invalid argument index: "+i);
        // Indexes at or above maxArgumentCount are rejected. Without a per-position array every
        // accepted index gets the default type.
        return ( argumentTypes_ != null ) ? argumentTypes_[i] : defaultArgumentType_;
    }


    //**************************************************************************

    public int getContextDependencies ( Expression[] args ) {
        // ORs the flags of each argument, starting from none, so an empty argument list
        // contributes 0. Callers add flags for their own use of the context.
        int contextDependencies = 0x00;
        for ( int i = 0; i < args.length; i++ )
            contextDependencies |= args[i].getContextDependencies();
        return contextDependencies;
    }


    //**************************************************************************

    public boolean isFunctionInstance ( Expression expr ) {
        // Identity is by the shared FunctionType instance, not by name, so two types with the same
        // name are distinct.
        return ( expr instanceof Function )
            ? ((Function)expr).getFunctionType() == this : false;
    }

    public Function copyFunction ( Function function )
        throws InstantiationException, ClassNotFoundException
        , IllegalAccessException {
        // Returns a new instance of the same class through its no-argument constructor. The
        // arguments of the given function are not carried over, so the caller must set them.
        return (Function)function.getClass().newInstance();
    }


}
