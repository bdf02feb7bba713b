/*
 * Maps XPath function names to the fully qualified names of the classes that implement them, and
 * creates function instances by reflection. Subclasses register entries through addFunction.
 * Callers then test a name with containsFunction and get a new Function instance from
 * createFunction on each call.
 */
package com.allezo.xml.xpath10.expr.function;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A library of XPath functions.
 *
 */
public class FunctionLibrary {


    //**************************************************************************

    public FunctionLibrary ( ) {
        // Defaults the initial Hashtable capacity to 10.
        this(10);
    }


    public FunctionLibrary ( int size ) {
        functions_ = new Hashtable(size);
    }


    //**************************************************************************

    protected void addFunction ( String name, String className ) {
        // Hashtable.put returns the previous value, so registering the same name a second time
        // throws. By then the map already holds the new class name. A null name or class name
        // makes Hashtable throw NullPointerException.
        if ( functions_.put(name, className) != null )
            throw new IllegalArgumentException("function "+name+" already defined");
    }


    //**************************************************************************

    public boolean containsFunction ( String functionName ) {
        return functions_.containsKey(functionName);
    }


    public Function createFunction ( String functionName )
        throws InstantiationException, ClassNotFoundException, IllegalAccessException {
        String className = getFunctionClassName(functionName);
        // An unknown name returns null rather than throwing. A known name loads the class and
        // calls its no-argument constructor, so a registered class that lacks one, or does not
        // implement Function, fails here.
        return ( className == null )
            ? null : (Function)Class.forName(className).newInstance();
    }


    public String getFunctionClassName ( String functionName ) {
        return (String)functions_.get(functionName);
    }


    public Enumeration getFunctionNames ( ) {
        return functions_.keys();
    }


    //**************************************************************************

    private Hashtable functions_;


}
