package com.allezo.xml.xpath;

import java.util.ArrayList;

/**
 * This class provides methods to access the XPath Library's expression compiler.
 * <p>
 * This class supports a number of static compile methods.  
 * Some of these methods include an optional <code>groupId</code> parameter.
 * This <code>groupId</code> is an integer identifier that identifies a 
 * group of XPath expressions.
 * Providing a <code>groupId</code> for an operation
 * covers all the expressions in the operation using one group.
 * Not providing a <code>groupId</code> in an operation causes all
 * expressions in the operation to be ungrouped.
 * <p>
 * @see XPathLoader
 * @see RAXContext#getCount(int,int)
 * @see RAXContext#getNodeSet(int,int) 
 */
// XPath Compiler communicates compiler information via two integers
// data[0] = error code
// data[1] = line number (of compile failure when specified)

public class XPathCompiler {
	
    static {		
        // The native compiler must be linked before any jCompile call can run. Every entry class
        // in this package does the same.
        XPathLibLoader.load();
    }
    
    /* compile */
	
    private static native void jCompile(String expressions[], int[] data);
    private static native void jCompile(byte[] expressions, int[] data);
    private static native void jGroupCompile(String expressions[],int groupId, int[] data);
    private static native void jGroupCompile(byte[] expressions,int groupId, int[] data);
    private static native int jWrite(String expressions);
    private static native int jReset();
	
	/**
	 * The compile method accepts an <code>ArrayList</code> of
	 * Xpath expressions to be compiled.
	 * This is a convenience method that calls compile(String[] expressions).
	 * @param expressions ArrayList containing the Xpath expressions as
	 * <code>String</code>s.
	 * @throws XPathCompilerException on compile errors.
	 */	
    public static void compile (ArrayList expressions) 
        throws XPathCompilerException 
    {
        // Copied into a plain String array for the native call. An element that is not a String
        // fails here with ClassCastException, before anything is compiled. An empty list still
        // goes through as a zero-length array.
        final String []exprs = new String[expressions.size()];
        for(int i=0; i<exprs.length; i++) {
            exprs[i]=(String)expressions.get(i);
        }
        compile(exprs);
    }
    
    /**
     * The compile method accepts an array of Xpath expressions to be compiled.
     * @param expressions array of Strings containing the Xpath expressions.
     * @throws XPathCompilerException on compile errors.
     */
    public static void compile (String[] expressions) 
        throws XPathCompilerException 
    {
        // Filled by the native side: data[0] is the status and data[1] the line of the failure. A
        // fresh array per call matters because the exception keeps this array by reference, not a
        // copy.
        final int[] data = new int[2];

        jCompile(expressions,data);

        // Any non-zero status, whatever its range, becomes a compiler exception. Unlike
        // XPathLoader, there is no split into loader errors here.
        if (data[0] != 0) {
            throw new XPathCompilerException(data);
        }
        
        return;
    }
    
	/**
	 * The compile method accepts a byte array of Xpath expressions to be compiled.
	 * @param expressions byte arrays of Xpath expressions.
	 * @throws XPathCompilerException on compile errors.
	 */
    public static void compile (byte[] expressions) 
        throws XPathCompilerException 
    {
        final int[] data = new int[2];

        jCompile(expressions,data);

        if (data[0] != 0) {
            throw new XPathCompilerException(data);
        }
        
        return;
    }
	
	/**
	 * The compile method accepts an <code>ArrayList</code> of
	 * Xpath expressions to be compiled as a group.
	 * This is a convenience method that calls 
	 * <code>compile(String[] expressions, int groupId)</code>.
	 * @param expressions ArrayList containing the Xpath expressions as
	 * <code>String</code>s.
	 * @param groupId identifies a set of Xpath expressions.
	 * @throws XPathCompilerException on compile errors.
	 */   
    public static void compile (ArrayList expressions, int groupId) 
        throws XPathCompilerException 
    {
        final String []exprs = new String[expressions.size()];
        for(int i=0; i<exprs.length; i++) {
            exprs[i]=(String)expressions.get(i);
        }
        compile(exprs,groupId);
    }
	
	/**
	 * The compile method accepts an array of Xpath expressions to be compiled
	 * as a group.
	 * @param expressions array of Strings containing the Xpath expressions.
	 * @param groupId identifies a group of Xpath expressions.
	 * @throws XPathCompilerException on compile errors.
	 */
    public static void compile (String[] expressions, int groupId) 
        throws XPathCompilerException 
    {
        final int[] data = new int[2];

        // Same status contract as the ungrouped form. groupId is passed through unchecked.
        jGroupCompile(expressions,groupId,data);

        if (data[0] != 0) {
            throw new XPathCompilerException(data);
        }
        
        return;
    }
	
	/**
	 * The compile method accepts a byte array of Xpath expressions to be compiled
	 * as a group.
	 * @param expressions byte arrays of Xpath expressions.
	 * @param groupId identifies a group of Xpath expressions.
	 * @throws XPathCompilerException on compile errors.
	 */
    public static void compile (byte[] expressions, int groupId) 
        throws XPathCompilerException 
    {
        final int[] data = new int[2];

        jGroupCompile(expressions,groupId,data);

        if (data[0] != 0) {
            throw new XPathCompilerException(data);
        }
        
        return;
    }
	
    
	/**
	 * Writes the compiled expressions using the given String.
	 * A non-zero status from the library is reported as an exception
	 * with a line number of 0.
	 * @throws XPathCompilerException on a write error.
	 */
	
	public static void write(String expressions) throws XPathCompilerException {
		// jWrite returns only a status. The two-slot layout is built here, with line 0, so
		// XPathCompilerException can read it the same way as a compile failure.
		final int status = jWrite(expressions);
        if(status != 0) {
            final int []tmp = new int[2];
            tmp[0]=status;
            tmp[1]=0;
            throw new XPathCompilerException(tmp);
        }
        return;
	}

	/**
	 * Resets the compiler.
	 * @throws XPathCompilerException on reset errors.
	 */
	public static void reset() throws XPathCompilerException {
		// Same packing as write: the status goes in slot 0 and 0 goes in the line slot.
		final int status = jReset();
        if(status != 0) {
            final int []tmp = new int[2];
            tmp[0]=status;
            tmp[1]=0;
            throw new XPathCompilerException(tmp);
        }
        return;
	}
	
	
	    
}
