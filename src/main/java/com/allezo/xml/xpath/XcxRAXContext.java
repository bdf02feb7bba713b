/*
 * Serves match results for one processed XMLDocument by querying the native engine with the
 * document handle, through the document field inherited from XcxXMLStreamContext. Counts sit in
 * single-entry caches: one for the last ungrouped index, one for the last group and index pair,
 * and one each for the total and the per-group matched-XPath counts. Node-set and token-index
 * queries first call getCount to size an int array, then have the engine fill it, so they share
 * and refresh those caches. XPathProcessor creates an instance only after native processing
 * returns status 0.
 */
package com.allezo.xml.xpath;

import com.allezo.xml.NodeSet;
import com.allezo.xml.XMLDocument;
import com.allezo.xml.XcxNodeSet;
import com.allezo.xml.XcxXMLStreamContext;
import com.allezo.xml.tokenizer.XMLTokens;

public class XcxRAXContext 
  extends XcxXMLStreamContext
  implements RAXContext
{
  // counts
  private static final int NO_GROUPS=-1;
  /**
   * nodeCount holds the count for exprIndex, the last ungrouped index queried.
   */
  private int nodeCount = NO_GROUPS;
  private int exprIndex = NO_GROUPS;
  /**
   * The grouped cache is keyed on both group and groupIndex; groupNodeCount is valid only for that
   * exact pair.
   */
  private int group = NO_GROUPS;
  private int groupNodeCount = NO_GROUPS;
  private int groupIndex = NO_GROUPS;

  /**
   * -1 means the total has not been fetched yet; getMatchedXPathCount fetches again whenever it
   * still reads -1.
   */
  private int matchedXPathCount = NO_GROUPS;
  /**
   * Holds the count for matchedGroup only, the last group asked about.
   */
  private int matchedGroup = NO_GROUPS;
  private int matchedGroupXPathCount = NO_GROUPS;

  static {		
      XPathLibLoader.load();
  }

  /* Native Methods */
  private native static int jGetNodeSet(int documentHandle, int groupId,
                                         int expressionIndex, int[] nodeSet,
                                         int length);

  private native static int jGetCount( int documentHandle, int groupId,
                                       int expressionIndex);

  private native static int jGetMatchedXPathCount( int documentHandle,
                                              int groupId);

  private native static boolean jIsSoap( int documentHandle,int []tokenMap);

  private native static String jGetFirstTextNodeString( int documentHandle, 
                                         int groupId, int expressionIndex);

    /**
     * The XPathProcessor maintains context on the basis of the document
     * being processed.
     * @param document object associated with the context.
     */
    public XcxRAXContext(XMLDocument document) {
      // The superclass holds the document; every native call here reads its handle.
      super(document);
	}  

    public int getCount(int expressionIndex) {
        // A repeated index skips the native call. Nothing in this class resets the cache, so it
        // returns the first value fetched for that index.
        if(expressionIndex == this.exprIndex) {
	  return this.nodeCount;        
        }
	else {
	  // Key and value are both replaced, so only one ungrouped index is remembered at a time.
	  this.exprIndex = expressionIndex;
	  this.nodeCount = jGetCount(document.getDocumentHandle(), NO_GROUPS,
	                             expressionIndex);
          
          return this.nodeCount;
        }
    }

    public int getCount(int groupId,int expressionIndex) {
        int size=0;
        // A negative group id returns 0 without calling the engine and leaves the cache untouched.
        if(groupId<0) size=0;
        else if(groupId != this.group || expressionIndex != this.groupIndex) {
            this.group = groupId;
            this.groupIndex = expressionIndex;
            groupNodeCount = jGetCount(document.getDocumentHandle(),groupId,
                                       expressionIndex);
            size = groupNodeCount;
        }
        else size = this.groupNodeCount;
        return size;
    }   


    public NodeSet getNodeSet(int expressionIndex) {
        int nodeCount = getCount(expressionIndex);
        // A zero or negative count returns null, so an expression with no matches yields null
        // rather than an empty set.
        if (nodeCount <= 0) {
            return null;
        }
        int nodeTokenIdxArray[] = new int[nodeCount];
        // The engine fills the array with token indexes. A non-zero status yields null instead of
        // an exception.
        int status = jGetNodeSet( document.getDocumentHandle(), NO_GROUPS,
                                      expressionIndex, nodeTokenIdxArray,
                                      nodeCount);
        if (status == 0) {
            // The array holds indexes into the document's tokens, so the node set pairs it with a
            // new XMLTokens view of the same document.
            XMLTokens tcl = new XMLTokens(document);
            return new XcxNodeSet(tcl, nodeTokenIdxArray);
        } else {
            return null;
        }
    }   

    public NodeSet getNodeSet( int groupId,int expressionIndex) {
        // A negative groupId gives a count of 0 here, so this returns null before any native call.
        int nodeCount = getCount(groupId,expressionIndex);
        if (nodeCount <= 0) {
            return null;
        }
		int []nodeset=new int[nodeCount];
		int status = jGetNodeSet(document.getDocumentHandle(), groupId,
                                 expressionIndex, nodeset, nodeCount);
        if (status == 0) {
            XMLTokens tcl = new XMLTokens(document);
            return new XcxNodeSet(tcl, nodeset);
        } else {
            return null;
        }
    }   
                    

    public int getMatchedXPathCount() {
        // Passes -1, the ungrouped id, to get the total across the document.
        if (matchedXPathCount == -1) {
            matchedXPathCount = jGetMatchedXPathCount(document.getDocumentHandle(),
                                                      -1);
        }
        return matchedXPathCount;
    }

    public int getMatchedXPathCount(int groupId) {
        // For groups 3, 3, 4 in turn, only the first and third calls reach the engine.
        if (matchedGroup != groupId) {
            matchedGroup = groupId;
            matchedGroupXPathCount = jGetMatchedXPathCount(document.getDocumentHandle(),
                                                                       groupId);
        }
        return matchedGroupXPathCount;
    }

    public boolean isSoap(int tokenMap[]) {
        // Not cached; tokenMap goes straight to the engine, which may update its entries.
        return jIsSoap(document.getDocumentHandle(),tokenMap);
    }
    

    /**
     * Same steps as getNodeSet(int), but returns the raw index array without building XMLTokens or
     * XcxNodeSet.
     */
    public int[] getNodeSetTokenIndexArray(int expressionIndex){
        int nodeCount = getCount(expressionIndex);
        if (nodeCount <= 0) {
           return null;
        }
        int nodeTokenIdxArray[] = new int[nodeCount];
        int status = jGetNodeSet( document.getDocumentHandle(), NO_GROUPS,
                                      expressionIndex, nodeTokenIdxArray,
                                      nodeCount);
        return (status == 0) ? nodeTokenIdxArray : null;
    }   

    public int[]  getNodeSetTokenIndexArray(int groupId,int expressionIndex){
        int nodeCount = getCount(groupId,expressionIndex);
        if (nodeCount <= 0) {
           return null;
        }
        int nodeTokenIdxArray[] = new int[nodeCount];
        int status = jGetNodeSet( document.getDocumentHandle(), groupId,
                                      expressionIndex, nodeTokenIdxArray,
                                      nodeCount);
        return (status == 0) ? nodeTokenIdxArray : null;
    }   
                    

    public String getFirstTextNodeString(int expressionIndex) {
       // Uncached; NO_GROUPS selects the ungrouped expression.
       return jGetFirstTextNodeString( document.getDocumentHandle(),
                                      NO_GROUPS,expressionIndex);
       
    }
    
    public String getFirstTextNodeString(int groupId,int expressionIndex) {
        // Unlike getCount, this variant sends a negative groupId to the engine unchanged.
        return jGetFirstTextNodeString(document.getDocumentHandle(),groupId,expressionIndex);
        
    }

    }
