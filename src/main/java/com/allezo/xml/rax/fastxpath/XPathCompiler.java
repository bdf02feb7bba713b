package com.allezo.xml.rax.fastxpath;

import com.allezo.xml.rax.RaxLibLoader;

import java.util.ArrayList;

/**
 * There is no instance state. Every call works on state held by the native library, which reset
 * clears and write saves.
 */
public class XPathCompiler
{
    static {
        // Loads the native library before any j* method can be called.
        RaxLibLoader.load();
    }
    
    /*
     * Java native method handlers
     */
    private native static void jCompile(String[] xpathExpressions, int[] compilerInfo);
    private native static void jCompile(byte[] xpathExpressions, int[] compilerInfo);
    private native static void jGroupCompile(String[] xpathExpressions, int groupID, int[] compilerInfo);
    private native static void jGroupCompile(byte[] xpathExpressions, int groupID, int[] compilerInfo);
    private native static int jWrite(String outputFilename);
    private native static int jReset();

    /**
     * Compiles the set of XPath expressions
     *
     * @param xpathExpressions ArrayList of XPath Expressions
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void compile(ArrayList xpathExpressions)
        throws XPathCompilerException
    {
        // Every element must be a String, or a ClassCastException is raised. An empty list
        // compiles an empty array.
        String[] xpathExprs = new String[xpathExpressions.size()];
        for (int i = 0; i < xpathExprs.length; i++)
            xpathExprs[i] = (String) xpathExpressions.get(i);
        compile(xpathExprs);
    }

    /**
     * Compiles the set of XPath expressions
     *
     * @param xpathExpressions array of XPath Expressions
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void compile(String[] xpathExpressions)
        throws XPathCompilerException
    {
        // The native side puts a status in [STATUS_IDX] and the failing line in [LINE_IDX]. A
        // status of 0 means success.
        int[] errorData = new int[2];
        jCompile(xpathExpressions, errorData);
        checkStatus(errorData);
    }

    /**
     * Compiles the set of XPath expressions
     *
     * @param xpathExpressions array of XPath Expressions
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void compile(byte[] xpathExpressions)
        throws XPathCompilerException
    {
        int[] errorData = new int[2];
        jCompile(xpathExpressions, errorData);
        checkStatus(errorData);
    }

    /**
     * Group compiles the set of XPath expressions.
     * @param xpathExpressions    ArrayList of XPath Expressions
     * @param groupID    Group identifier
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void compile(ArrayList xpathExpressions, int groupID)
        throws XPathCompilerException
    {
        String[] xpathExprs = new String[xpathExpressions.size()];
        for (int i = 0; i < xpathExprs.length; i++)
            xpathExprs[i] = (String) xpathExpressions.get(i);
        compile(xpathExprs, groupID);
    }

    /**
     * Group compiles the set of XPath expressions.
     * @param xpathExpressions    XPath Expressions
     * @param groupID    Group identifier
     * @throws XPathCompilerException if there are errors compiling the XPaths
     */
    public static void compile(String[] xpathExpressions, int groupID)
        throws XPathCompilerException
    {
        int[] errorData = new int[2];
        jGroupCompile(xpathExpressions, groupID, errorData);
        checkStatus(errorData);
    }

    /**
     * Group compiles the set of XPath expressions.
     * @param xpathExpressions    XPath Expressions
     * @param groupID    Group identifier
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void compile(byte[] xpathExpressions, int groupID)
        throws XPathCompilerException
    {
        int[] errorData = new int[2];
        jGroupCompile(xpathExpressions, groupID, errorData);
        checkStatus(errorData);
    }

    /**
     * Writes all compiled XPaths to the specified location as a precompiled
     * data stream.  A precompiled data stream can be loaded instead of compiling
     * the XPaths. 
     *
     * @param outputFilename the pathname of the file to write to
     * @throws XPathCompilerException if there is an error writing the compiled
     * XPaths to the given location
     */
    public static void write(String outputFilename)
        throws XPathCompilerException
    {
        // jWrite returns only a status, so a failure here carries line 0.
        int status = jWrite(outputFilename);
        checkStatus(status);
    }

    /**
     * Resets this compiler.
     *
     * @throws XPathCompilerException if the method fails
     */
    public static void reset()
        throws XPathCompilerException
    {
        int status = jReset();
        checkStatus(status);
    }

    /**
     * Checks the return code from a call to a native method
     * to see if the operation was successful
     *
     * @param status status value to check
     * @throws XPathCompilerException if the status value indicates a failure
     */
    private static void checkStatus(int status)
        throws XPathCompilerException
    {
        // Any nonzero status is reported as a compiler error, with no range check on the code.
        if (status != 0)
            throw new XPathCompilerException(status, 0);
    }

    /**
     * Checks the status value from an array of return data from a
     * call to a native method.  If the status value indicates
     * a failure, throws an XPathCompilerException.
     *
     * @param returnedData return data array from native method
     * @throws XPathCompilerException if status value indicates failure
     */
    private static void checkStatus(int[] returnedData)
        throws XPathCompilerException
    {
        // For example, {3005, 2} throws with code 3005 and line 2.
        int status = returnedData[XPathConstants.STATUS_IDX];
        if (status != 0)
            throw new XPathCompilerException(status, returnedData[XPathConstants.LINE_IDX]);
    }
}
