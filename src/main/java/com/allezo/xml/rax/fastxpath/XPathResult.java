package com.allezo.xml.rax.fastxpath;

import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.RaxLibLoader;

/**
 * Results of one processXPaths run. Counts are cached for the most recent index only; node sets
 * are fetched again on every call.
 */
public class XPathResult
{
    static {
        RaxLibLoader.load();
    }
    
    /*
     * Java native method handlers
     */
    private native static int jGetNodeSet(
        long handle,
        int gid,
        int sid,
        int[] bufIndexes,
        int count);

    private native static int jGetCount(
        long handle,
        int gid,
        int sid);

    private native static int jGetMatchedXPathCount(
        long handle,
        int gid);

    private native static boolean jIsSoap(long handle, int[] nsID);

    private native static String jGetFirstTextNodeString(
        long handle,
        int gid,
        int sid);

    /*
     * Handle to the RaxDocument
     */
    private RaxDocument document_;
    /**
     * -1 marks a value not fetched yet. Each cache holds only the most recent key.
     */
    private int nodeCount = -1;
    private int exprIndex = -1;
    private int group = -1;
    private int groupNodeCount = -1;
    private int groupIndex = -1;
    private int matchedXPathCount = -1;
    private int matchedGroup = -1;
    private int matchedGroupXPathCount = -1;

    /*
     * Constant used to identify node list results when there are no
     * XPath expression groups defined
     */
    private final static int NO_GROUPS = -1;

    /**
     * Package scope constructor 
     */
    XPathResult(RaxDocument document)
    {
        document_ = document;
    }

    /**
     * Returns the number of matches for the XPath expression specified by
     * the expression index.  If expression groups have been defined,
     * call {@link #getCount(int,int)} instead.
     *
     * @param index expression index
     * @return count number of matches
     */
    public int getCount(int index)
    {
        // One-entry cache. getCount(3) twice makes one native call, while getCount(3),
        // getCount(4), getCount(3) makes three.
        if (index == exprIndex)
            return nodeCount;
         exprIndex = index;
        nodeCount = jGetCount(document_.getHandle(), NO_GROUPS, index);
        return nodeCount;
    }

    /**
     * Returns the number of matches for the XPath expression specified by
     * the group index and expression index.  If the XPath expressions
     * were compiled and loaded with a group ID, then this method should
     * be called with the corresponding group identifier.  If expression
     * groups have not been defined, then this method should not be
     * called, and instead {@link #getCount(int)} should be called.
     *
     * @param gindex group index
     * @param index expression index
     * @return count number of matches, or 0 for a negative group index
     */
    public int getCount(int gindex, int index)
    {
        // A negative group index returns 0 without a native call and leaves the cache as it was,
        // so NO_GROUPS cannot be used here.
        if (gindex < 0)
            return 0;
        else if ((gindex == group) && (index == groupIndex))
            return groupNodeCount;

        // The cache is keyed on both indexes together.
        group = gindex;
        groupIndex = index;
        groupNodeCount = jGetCount(document_.getHandle(), gindex, index);
        return groupNodeCount;
    }

    /**
     * Returns an FNodeSet containing the matched nodes for the
     * specified XPath expression index.  If expression groups have been
     * defined, call {@link #getNodeSet(int,int)} instead.
     *
     * @param sindex XPath pattern number
     */
    public FNodeSet getNodeSet(int sindex)
    {
        int numNodes = getCount(sindex);
        // A zero or negative count gives null, never an empty set.
        if (numNodes <= 0)
            return null;

        int[] tokenIndexes = new int[numNodes];
        // The array is sized to the count just fetched. A nonzero native status also gives null.
        if (jGetNodeSet(document_.getHandle(), NO_GROUPS, sindex, tokenIndexes, numNodes) == 0)
            return new FNodeSet(document_, document_.getTokenList(), tokenIndexes);
        return null;
    }

    /**
     * Returns an FNodeSet containing the matched nodes for the
     * specified XPath expression group and expression indexes.
     * If the XPath expressions were compiled and loaded with a group ID,
     * then this method should be called with the corresponding
     * group identifier.  If expression groups have not been defined,
     * then this method should not be called, and instead {@link #getNodeSet(int)}
     * should be called.
     *
     * @param gindex group index
     * @param sindex expression index
     */
    public FNodeSet getNodeSet(int gindex, int sindex)
    {
        FNodeSet nodeSet = null;
        int numNodes = getCount(gindex, sindex);
        // Same rules as getNodeSet(int): null when nothing matched or the fetch failed.
        if (numNodes > 0) {
            int[] tokenIndexes = new int[numNodes];
            if (jGetNodeSet(document_.getHandle(), gindex, sindex, tokenIndexes, numNodes) == 0)
               nodeSet = new FNodeSet(document_, document_.getTokenList(), tokenIndexes);
        }
        return nodeSet;
    }

    /**
     * Returns the number of XPath expressions that matched the document/element.
     * The value is fetched once and cached.
     *
     * @return matched XPath expression count
     */
    public int getMatchedXPathCount()
    {
        // -1 means not fetched yet. After the first fetch the value is kept for the life of this
        // result.
        if (matchedXPathCount == -1)
            matchedXPathCount = jGetMatchedXPathCount(document_.getHandle(), NO_GROUPS);
        return matchedXPathCount;
    }

    /**
     * Returns the number of XPath expressions in that group that matched
     * the document/element.
     *
     * @param gindex group index
     * @return matched XPath expression count
     */
    public int getMatchedXPathCount(int gindex)
    {
        // One-entry cache keyed on the group, so switching groups fetches again.
        if (matchedGroup != gindex) {
            matchedGroup = gindex;
            matchedGroupXPathCount = jGetMatchedXPathCount(document_.getHandle(), gindex);
        }
        return matchedGroupXPathCount;
    }

    /**
     * Returns true if the document is a SOAP envelope.
     * @param nsID array to return the ID of a SOAP namespace
     * found in the document
     * @return true if the document is a SOAP envelope
     */
    public boolean isSoap(int[] nsID)
    {
        // The native call writes the SOAP namespace ID into nsID.
        return jIsSoap(document_.getHandle(), nsID);
    }

    /**
     * Returns an array of XmlToken indexes representing the
     * matched nodes for the specified XPath pattern number.
     *
     * @param sindex XPath pattern number
     */
    public int[] getNodeSetTokenIndexArray(int sindex)
    {
        int[] tokenIndexes = null;
        int numNodes = getCount(sindex);
        if (numNodes > 0) {
            tokenIndexes = new int[numNodes];
            // On a failed fetch the partly filled array is dropped and null is returned. No
            // matches also gives null.
            if (jGetNodeSet(document_.getHandle(), NO_GROUPS, sindex, tokenIndexes, numNodes) != 0)
                tokenIndexes = null;
        }
        return tokenIndexes;
    }

    /**
     * Returns an array of XmlToken indexes representing the
     * matched nodes for the specified group and
     * XPath pattern numbers.
     *
     * @param gindex group index
     * @param sindex XPath pattern number
     */
    public int[] getNodeSetTokenIndexArray(int gindex, int sindex)
    {
        int[] tokenIndexes = null;
        int numNodes = getCount(gindex, sindex);
        if (numNodes > 0) {
            tokenIndexes = new int[numNodes];
            // Same rules as the ungrouped version, keyed on the group as well.
            if (jGetNodeSet(document_.getHandle(), gindex, sindex, tokenIndexes, numNodes) != 0)
                tokenIndexes = null;
        }
        return tokenIndexes;
    }

    /**
     * Returns the String value of the first matched node for
     * the specified XPath expression index.
     *
     * @param sindex expression index
     * @return String value of the first node match
     */
    public String getFirstTextNodeString(int sindex)
    {
        // Not cached; every call goes to the native side.
        return jGetFirstTextNodeString(document_.getHandle(), NO_GROUPS, sindex);
    }

    /**
     * Returns the String value of the first matched node for
     * the specified group and expression index.
     *
     * @param gindex group index
     * @param sindex expression index
     * @return String value of the first node match
     */
    public String getFirstTextNodeString(int gindex, int sindex)
    {
        return jGetFirstTextNodeString(document_.getHandle(), gindex, sindex);
    }
}
