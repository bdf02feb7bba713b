package com.allezo.xml.xpath;

import java.util.ArrayList;

/**
 * This class is used to load and unload xpath expressions for the document processor.
 * There are two methods of loading xpath expressions.  Flat arrays
 * are loaded using <code>load(String []expressions)</code> or
 * <code>load(byte []expressions)</code>.
 * For grouped expressions one can use <code>load(String [] expressions, int groupId)</code>
 * or <code>load(byte [] expressions, int groupId)</code>.
 * Each grouped expression is identified by a groupId, which corresponds to 
 * the <code>groupId</code> parameter
 * of the load method used to load the expression.
 * To access that group, the RAXContext routines are called that accept 
 * a groupId as a parameter.
 * For instance, a call to <code>getNodeSet(groupId, xpathIdx)</code>
 * would be used to access an expression. 
 * A flat load expects non-grouped accessing, i.e. <code>getNodeSet(xpathIdx)</code>
 * or <code>getCount(xpathIdx)</code>.
 * <p> Expressions can be cleared with <code>XPathLoader.unload()</code> 
 * or, for a group, <code>XPathLoader.unload(groupId)</code>.
 * <p>
 * @see XPathCompiler
 * @see RAXContext
 * @see XPathLoaderException
 * @see XPathCompilerException
 */


public class XPathLoader {
	private native static void jLoad(String expressions[],int data[]);
	private native static void jLoad(byte expressions[],int data[]);
	private native static void jGroupLoad(String expressions[],int groupId, int data[]);
	private native static void jGroupLoad(byte expressions[],int groupId, int data[]);
	private native static int jPreCompiledLoad(String buffer);
	private native static int jUnload();
	private native static int jUnloadGroup(int tag);

	static {
		// The native library must be linked before the first load call.
		XPathLibLoader.load();
	}
	/**
	 * The load method accepts an <code>ArrayList</code> of
	 * Xpath expressions to be loaded. This is a convenience method that calls
	 * <code>load(String [] expressions)</code>.
	 * @param expressions ArrayList containing the Xpath expressions 
	 * to be loaded.
	 * @throws XPathLoaderException on load errors.
	 * @throws XPathCompilerException on compile errors (status 3001 to 4000).
	 */
    public static void load(ArrayList expressions) throws XPathLoaderException, XPathCompilerException {
		// A non-String element throws ClassCastException here, before anything reaches the native
		// loader.
		final String[] exprList=new String[expressions.size()];
		for(int i=0;i<exprList.length;i++) {
			exprList[i]=(String)expressions.get(i);
		}
        load(exprList);
    }
    /**
     * The load method accepts an array of Xpath expressions to be loaded.
     * @param expressions array of Strings containing the Xpath expressions.
     * @throws XPathLoaderException on load errors.
     * @throws XPathCompilerException on compile errors (status 3001 to 4000).
     */
    public static void load(String[] expressions) 
        throws XPathLoaderException, XPathCompilerException 
    {
        // The native side fills this array: data[0] is the status and data[1] the line number.
        final int[] data = new int[2];

        jLoad(expressions,data);

        if (data[0] == 0) {
            return;
        }
        else if (data[0] >= 3001 && data[0] <= 4000) {
            throw new XPathCompilerException(data);
        }
        throw new XPathLoaderException(data[0]);
    }

	
	/**
	 * The load method accepts a byte array of Xpath expressions to be loaded.
	 * @param expressions byte arrays of Xpath expressions.
	 * @throws XPathLoaderException on load errors.
	 * @throws XPathCompilerException on compile errors (status 3001 to 4000).
	 */
	public static void load(byte[] expressions) throws XPathLoaderException, XPathCompilerException {
		final int[] data=new int[2];
		
		jLoad(expressions,data);
		
		// Same status split as the String form.
		if(data[0]==0) return;
		else if(data[0]>=3001 && data[0]<=4000)
			throw new XPathCompilerException(data);
		else throw new XPathLoaderException(data[0]);
	}
	

	/**
	 * The load method accepts an <code>ArrayList</code> of
	 * Xpath expressions to be loaded. The groupId identifies this group of
	 * expressions for later retrieval.  This is a convenience method that calls
	 * load(String [] expressions, int groupId).
	 * @param expressions ArrayList containing the Xpath expressions to be loaded.
	 * @param groupId identifies a set of Xpath expressions.
	 * @throws XPathLoaderException on load errors.
	 * @throws XPathCompilerException on compile errors (status 3001 to 4000).
	 */
	public static void load(ArrayList expressions, int groupId) 
		throws XPathLoaderException, XPathCompilerException {
		final String[] exprList=new String[expressions.size()];
		for(int i=0;i<exprList.length;i++) {
			exprList[i]=(String)expressions.get(i);
		}		
		load(exprList,groupId);
	}
	/**
	 * The load method accepts an array of Xpath expressions to be loaded.
	 * The groupId identifies this group of
	 * expressions for later retrieval.
	 * @param expressions array of Strings containing the Xpath expressions.
	 * @param groupId identifies a group of Xpath expressions.
	 * @throws XPathLoaderException on load errors.
	 * @throws XPathCompilerException on compile errors (status 3001 to 4000).
	 */
	public static void load(String[] expressions, int groupId) throws XPathLoaderException, XPathCompilerException {
		final int[] data=new int[2];
		
		// groupId is passed as-is. Expressions loaded this way are read back only through the
		// RAXContext methods that take a groupId.
		jGroupLoad(expressions,groupId,data);
		
		if(data[0]==0) return;
		else if(data[0]>=3001 && data[0]<=4000)
			throw new XPathCompilerException(data);
		else throw new XPathLoaderException(data[0]);
	}
	/**
	 * The load method accepts a byte array of Xpath expressions to be loaded.
	 * The groupId identifies this group of
	 * expressions for later retrieval.
	 * @param expressions byte arrays of Xpath expressions.
	 * @param groupId identifies a group of Xpath expressions.
	 * @throws XPathLoaderException on load errors.
	 * @throws XPathCompilerException on compile errors (status 3001 to 4000).
	 */
	public static void load(byte[] expressions, int groupId) throws XPathLoaderException, XPathCompilerException {
		final int[] data=new int[2];
		
		jGroupLoad(expressions,groupId,data);
		
		if(data[0]==0) return;
		else if(data[0]>=3001 && data[0]<=4000)
			throw new XPathCompilerException(data);
		else throw new XPathLoaderException(data[0]);
	}
	    
	/**
	 * The preCompiledLoad method accepts a String containing
	 * pre-compiled expressions.  
	 * @param buffer String containing the pre-compiled Xpath expressions to be loaded.
	 * @return the load status, which is always 0 on success.
	 * @throws XPathLoaderException on load errors.
	 */
	public static int preCompiledLoad(String buffer) throws XPathLoaderException {
		// Any non-zero status becomes a loader error, even a code in the 3001..4000 range. No line
		// number is kept.
		int status=jPreCompiledLoad(buffer);
		if(status==0) return status;
		else throw new XPathLoaderException(status);
	}

	/**
	 * Clears all the loaded Xpaths.
	 */
	public static void unload() {
		// The status from jUnload is dropped, so this never throws.
		jUnload();
	}
	/**
	 * Selectively clears a previously loaded group of
	 * Xpaths from the library. 
	 * @param groupId identifies a group of Xpaths.
	 * @throws XPathLoaderException on unload errors.
	 */
	public static void unload(int groupId) throws XPathLoaderException {
		// Unlike unload(), a non-zero status here is raised to the caller.
		int status = jUnloadGroup(groupId);
		if(status != 0) {
			throw new XPathLoaderException(status);
		}
	}
}
