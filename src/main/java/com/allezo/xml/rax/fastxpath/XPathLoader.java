package com.allezo.xml.rax.fastxpath;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.rax.RaxErrorCode;
import com.allezo.xml.rax.RaxLibLoader;

import java.util.ArrayList;

/**
 * Compiles and loads in one step. Only failures in the compiler code range become
 * XPathCompilerException.
 */
public class XPathLoader
{
    static {
        // Loads the native library before any j* method can be called.
        RaxLibLoader.load();
    }
    
    /*
     * Java native method handlers
     */
    private native static void jLoad(String[] xpathExpressions, int[] errorData);
    private native static void jLoad(byte[] xpathExpressions, int[] errorData);
    private native static void jGroupLoad(String[] xpathExpressions, int groupID, int[] errorData);
    private native static void jGroupLoad(byte[] xpathExpressions, int groupID, int[] errorData);
    private native static int jPreCompiledLoad(String inputFilename);
    private native static int jUnload();
    private native static int jUnloadGroup(int groupID);
	
    /**
     * Compiles and loads the set of XPath expressions
     *
     * @param xpathExpressions ArrayList of XPath Expressions
     * @throws XmlConfigException error configuring the loader
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void load(ArrayList xpathExpressions)
        throws XmlConfigException, XPathCompilerException
    {
        // Every element must be a String, or a ClassCastException is raised. An empty list loads
        // an empty array.
        String[] xpathExprs = new String[xpathExpressions.size()];
        for (int i = 0; i < xpathExprs.length; i++)
            xpathExprs[i] = (String) xpathExpressions.get(i);
        load(xpathExprs);
    }

    /**
     * Compiles and loads the set of XPath expressions.
     *
     * @param xpathExpressions    Array of XPath Expressions.
     * @throws XmlConfigException error configuring the loader
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void load(String[] xpathExpressions)
        throws XmlConfigException, XPathCompilerException
    {
        // Slot STATUS_IDX receives the status and slot LINE_IDX the failing line. A status of 0
        // means success.
        int[] errorData = new int[2];
        jLoad(xpathExpressions, errorData);
        checkStatus(errorData);
    }

    /**
     * Compiles and loads the set of XPath expressions.
     *
     * @param xpathExpressions    Array of XPath Expressions.
     * @throws XmlConfigException error configuring the loader
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void load(byte[] xpathExpressions)
        throws XmlConfigException, XPathCompilerException
    {
        int[] errorData = new int[2];
        jLoad(xpathExpressions, errorData);
        checkStatus(errorData);
    }

    /**
     * Group compiles and loads the set of XPath expressions.
     *
     * @param xpathExpressions ArrayList of XPath Expressions
     * @param groupID group id of XPath Expressions
     * @throws XmlConfigException error configuring the loader
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void load(ArrayList xpathExpressions, int groupID)
        throws XmlConfigException, XPathCompilerException
    {
        String[] xpathExprs = new String[xpathExpressions.size()];
        for (int i = 0; i < xpathExprs.length; i++)
            xpathExprs[i] = (String) xpathExpressions.get(i);
        load(xpathExprs, groupID);
    }

    /**
     * Group compiles and loads the set of XPath expressions.
     *
     * @param xpathExpressions    Array of XPath Expressions.
     * @param groupID group id of XPath Expressions
     * @throws XmlConfigException error configuring the loader
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void load(String[] xpathExpressions, int groupID)
        throws XmlConfigException, XPathCompilerException
    {
        // Same error array layout as the ungrouped load, with groupID passed to the native side.
        int[] errorData = new int[2];
        jGroupLoad(xpathExpressions, groupID, errorData);
        checkStatus(errorData);
    }

    /**
     * Group compiles and loads the set of XPath expressions.
     *
     * @param xpathExpressions    Array of XPath Expressions.
     * @param groupID group id of XPath Expressions
     * @throws XmlConfigException error configuring the loader
     * @throws XPathCompilerException if there is an error compiling the XPaths
     */
    public static void load(byte[] xpathExpressions, int groupID)
        throws XmlConfigException, XPathCompilerException
    {
        int[] errorData = new int[2];
        jGroupLoad(xpathExpressions, groupID, errorData);
        checkStatus(errorData);
    }

    /**
     * Loads a precompiled stream of XPath expressions
     *
     * @param inputFilename the pathname of the file to load from
     * @throws XmlConfigException if the load fails
     */
    public static int preCompiledLoad(String inputFilename)
        throws XmlConfigException
    {
        int status = jPreCompiledLoad(inputFilename);
        // Any nonzero status throws, so the value returned is always 0.
        if (status != 0)
            throw RaxErrorCode.createXmlConfigException(status);
        return status;
    }

    /**
     * Unloads the loaded XPath expressions
     */
    public static void unload()
    {
        // The status from jUnload is not checked.
        jUnload();
    }

    /**
     * Unloads an individual group of XPath expressions
     *
     * @param groupID the XPath group
     * @throws XmlConfigException if the unload fails
     */
    public static void unload(int groupID)
        throws XmlConfigException
    {
        // Unlike unload(), a failed group unload is reported.
        int status = jUnloadGroup(groupID);
        if (status != 0)
            throw RaxErrorCode.createXmlConfigException(status);
    }

    /**
     * Checks the status value from an array of return data from a
     * call to a native method.  If the status value indicates
     * a failure, throws an XPathCompilerException if the failure
     * is in the 3001 to 4000 range (indicating an XPath compiler
     * condition), or an XmlConfigException otherwise.
     *
     * @param returnedData return data array from native method
     * @throws XPathCompilerException if status value indicates failure
     */
    private static void checkStatus(int[] returnedData)
        throws XPathCompilerException, XmlConfigException
    {
        int status = returnedData[XPathConstants.STATUS_IDX];
        if (status != 0) {
            // Both ends are included: 3001 and 4000 become XPathCompilerException with the line
            // number, while 3000 or 4001 become XmlConfigException without it.
            if ((status >= 3001) && (status <= 4000))
                throw new XPathCompilerException(status, returnedData[XPathConstants.LINE_IDX]);
            else
                throw RaxErrorCode.createXmlConfigException(status);
        }
    }
}
