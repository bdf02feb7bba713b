package com.allezo.xml.xpath;

import com.allezo.xml.NodeSet;
import com.allezo.xml.XMLStreamContext;

/**
 * Defines an interface for the results after an XPath Processor 
 * Operation is performed against an XML Document. 
 * The results of each expression evaluation are available
 * through this interface.
 * <p>
 * This interface extends the XMLStreamContext interface.
 * Methods common to both interfaces are specified in
 * the XMLStreamContext interface.
 * <p>
 * The methods defined in this interface are organized into groups:
 * <Ul>
 * <li>XPath Handling: Includes methods to access
 *     the individual expression results.
 * <li>XPath Matched Group Handling: Provides some operations related to XPath matching.
 * <li>Feature Handling: Queries engine configuration.
 * </Ul>
 * <p>
 * @see XMLStreamContext  
 */
public interface RAXContext extends XMLStreamContext {
    // XPath Handling
    /**
     * Gets the count of matches for the indexed XPath.
     * @param xPathIndex the index of the particular XPath as specified by
     * the position of the expression in the expressions[] parameter
     * of the XPathLoader.load function.
     * @return Current count for the XPath.
     * @see XPathLoader#load(java.lang.String[])
     * @see XPathLoader#load(byte[])
     * @see XPathLoader#load(java.lang.String[],int)
     * @see XPathLoader#load(byte[],int)
     */  
    public int getCount(int xPathIndex);
    /**
     * Gets the count of matches for the indexed XPath, identifying its group.
     * This is for grouped xpaths loaded by one of the load methods that
     * accept a groupId parameter, which is used to identify the group.
     * @param groupId the unique identifier of a group of expressions.  These
     * group identifiers are used in load operations that accept xpath
     * expressions for a specific group (e.g. load(expressions[],groupId)
     * @param xPathIndex the index of the particular XPath as specified by
     * the position of the expression in the expressions[] parameter
     * of the XPathLoader.load function.
     * @return Current count for the XPath.
     * @see XPathLoader#load(java.lang.String[])
     * @see XPathLoader#load(byte[])
     * @see XPathLoader#load(java.lang.String[],int)
     * @see XPathLoader#load(byte[],int)
     */  
    public int getCount(int groupId, int xPathIndex);
    /**
     * Gets the list associated with the indexed XPath.
     * @param xPathIndex the index of the particular XPath as specified by
     * the position of the expression in the expressions[] parameter
     * of the XPathLoader.load function.
     * @return The nodeList associated with the specified XPath expressions,
     * if any.
     * @see XPathLoader#load(java.lang.String[])
     * @see XPathLoader#load(byte[])
     * @see XPathLoader#load(java.lang.String[],int)
     * @see XPathLoader#load(byte[],int)
     */
    public abstract NodeSet getNodeSet(int xPathIndex);
    /**
     * Gets the list associated with the indexed XPath, identifying its group.
     * This is for grouped xpaths loaded by one of the load methods that
     * accept a groupId parameter, which is used to identify the group.
     * @param groupId the unique identifier of a group of expressions.  These
     * group identifiers are used in load operations that accept xpath
     * expressions for a specific group (e.g. load(expressions[],groupId)
     * @param xPathIndex the index of the particular XPath as specified by
     * the position of the expression in the expressions[] parameter
     * of the XPathLoader.load function.
     * @return The nodeList associated with the specified XPath expressions,
     * if any.
     * @see XPathLoader#load(java.lang.String[])
     * @see XPathLoader#load(byte[])
     * @see XPathLoader#load(java.lang.String[],int)
     * @see XPathLoader#load(byte[],int)
     */
    public abstract NodeSet getNodeSet(int groupId,int xPathIndex);

    // XPath Matched Group Handling (misc)
    /**
     * Gets the number of different xpaths that were matched against tokens.
     * @return Total number of xpaths that were matched against this document.
     */
    public abstract int getMatchedXPathCount();
    /**
     * Gets the number of different xpaths that were matched against tokens,
     * for the specified group.
     * @param groupId the unique identifier of a group of expressions.  These
     * group identifiers are used in load operations that accept xpath
     * expressions for a specific group (e.g. load(expressions[],groupId)
     * @return Total number of xpaths that were matched against this document,
     *         for the specified group.
     */
    public abstract int getMatchedXPathCount(int groupId);

    // Feature Handling
    /**
     * Returns true if this instance of the engine is configured to
     * perform SOAP.
     * @param tokenMap an integer array that acts as a map for updating
     * each token with its position in the xml document.
     * @return true if this instance of the engine is configured to
     * perform SOAP. 
     */
    public abstract boolean isSoap(int tokenMap[]);

    // XPath - Node Set (low level)

    /**
     * Gets a list of internal XMLToken indexes corresponding to the 
     * indexed XPath.
     * @param xPathIndex the index of the particular XPath as specified by
     * the position of the expression in the expressions[] parameter
     * of the XPathLoader.load function.
     * @return An array of integers. Note that this method does not return
     * an <code>XMLTokens</code> array but does return an array of integers
     * that are indexes into it.
     * @see XMLTokens
     */
    public abstract int[] getNodeSetTokenIndexArray(int xPathIndex);
    
   /**
     * Gets a list of internal XMLToken indexes corresponding to the
     * indexed XPath, identifying its group.
     * This is for grouped xpaths loaded by one of the load methods that
     * accept a groupId parameter, which is used to identify the group.
     * @param groupId the unique identifier of a group of expressions.  These
     * group identifiers are used in load operations that accept xpath
     * expressions for a specific group (e.g. load(expressions[],groupId)
     * @param xPathIndex the index of the particular XPath as specified by
     * the position of the expression in the expressions[] parameter
     * of the XPathLoader.load function.
     * @return An array of integers. Note that this method does not return
     * an <code>XMLTokens</code> array but does return an array of integers
     * that are indexes into it.
     * @see XMLTokens
     */
    public abstract int[] getNodeSetTokenIndexArray
                          (int groupId, int xPathIndex);
    /**
     * Gets the text value available on the same XMLToken as the indexed XPath
     * was matched against.
     * @param xPathIndex the index of the particular XPath as specified by
     * the position of the expression in the expressions[] parameter
     * of the XPathLoader.load function.
     * @return A string that is a node value from a node that matched against
     * the expression.
     * @see XPathLoader#load(java.lang.String[])
     * @see XPathLoader#load(byte[])
     * @see XPathLoader#load(java.lang.String[],int)
     * @see XPathLoader#load(byte[],int)
     */
    public abstract String getFirstTextNodeString(int xPathIndex);
    /**
     * Gets the text value available on the same XMLToken as the indexed XPath
     * was matched against, identifying its group.
     * This is for grouped xpaths loaded by one of the load methods that
     * accept a groupId parameter, which is used to identify the group.
     * @param groupId the unique identifier of a group of expressions.  These
     * group identifiers are used in load operations that accept xpath
     * expressions for a specific group (e.g. load(expressions[],groupId)
     * @param xPathIndex the index of the particular XPath as specified by
     * the position of the expression in the expressions[] parameter
     * of the XPathLoader.load function.
     * @return A string that is a node value from a node that matched against
     * the expression.
     * @see XPathLoader#load(java.lang.String[])
     * @see XPathLoader#load(byte[])
     * @see XPathLoader#load(java.lang.String[],int)
     * @see XPathLoader#load(byte[],int)
     */
    public abstract String getFirstTextNodeString(int groupId, int xPathIndex);
}
