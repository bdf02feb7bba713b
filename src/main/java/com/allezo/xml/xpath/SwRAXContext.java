/*
 * Answers RAXContext queries for one XMLDocument by going through native calls keyed by that
 * document's handle. Only the ungrouped count and ungrouped node-set queries reach the document:
 * the count comes from the native library, and the node set is a SwNodeSet built from the same
 * document and expression index. The static initializer loads the native library before any native
 * method can run. The constructor only stores the document, so each query reads the handle at call
 * time rather than once up front.
 */
package com.allezo.xml.xpath;

import com.allezo.xml.Element;
import com.allezo.xml.Node;
import com.allezo.xml.NodeSet;
import com.allezo.xml.SwNodeSet;
import com.allezo.xml.XMLDocument;
import com.allezo.xml.tokenizer.XMLTokens;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Software-only implementation of RAXContext.
 */
public class SwRAXContext implements RAXContext {
  // XML document is used internally to get the document handle
  private XMLDocument document = null;
  
  static {
    // Runs once, when the class is first initialized. XPathLibLoader.load is synchronized and
    // guarded by its loaded flag, so other classes calling it as well never load the library
    // twice.
    XPathLibLoader.load();
  }
  
  /* Native Methods */
  private native int jSwGetCount(int documentHandle, int preCompileIndex);
  
  /**
   * Package-private, so only classes in com.allezo.xml.xpath can create this context. It keeps the
   * caller's document reference for its whole lifetime, and every later query goes through that
   * document.
   */
  SwRAXContext(XMLDocument xmlDocument) {
    this.document = xmlDocument;
  }
  
  // RAXContext methods
  
  public int getCount(int xPathIndex) {
    // The handle is fetched fresh on each call and is not cached. xPathIndex is passed unchanged
    // as the native precompile index, so it must match the expression's position in the array
    // given to XPathLoader.load.
    return jSwGetCount(document.getDocumentHandle(), xPathIndex);
  }

  public int getCount(int groupId, int xPathIndex) {
    //TBD
    return 0;
  }

  public NodeSet getNodeSet(int xPathIndex) {
    // Builds a new SwNodeSet on every call. It receives the document and expression index rather
    // than resolved token indexes, so the node lookup happens inside SwNodeSet and not here,
    // unlike XcxRAXContext, which fetches the index array first.
    return new SwNodeSet(document, xPathIndex);
  }  

  public NodeSet getNodeSet(int groupId, int xPathIndex) {
    // TBD
    return null;
  }

  public int getMatchedXPathCount() {
    // TBD
    return 0;
  }

  public int getMatchedXPathCount(int groupId) {
    // TBD
    return 0;
  }

  // XMLStreamContext methods

  public Node getElementBySimpleXPath(XPathContext pathContext) {
    System.out.println("getElementBySimpleXPath: sw-only TBD");
    return null;
  }

  public void insertXMLTextBeforeElement(Element element, String xmlSeq, int type, int attrIdx)
	throws IllegalArgumentException
  {
	  System.err.println("insertXMLBeforeElement is not currently implemented");
  }

  public void insertXMLTextAfterElement(Element element, String xmlSeq, int type, int attrIdx)
	throws IllegalArgumentException
  {
	  System.err.println("insertXMLAfterElement is not currently implemented");
  }

  public void replaceElementWithXMLText(Element element, String xmlSeq, int type, int attrIdx)
	throws IllegalArgumentException
  {
	  System.err.println("replaceElementWithXMLText is not currently implemented");
  }

  public void deleteElement(Element element) {
	  System.err.println("deleteElement is not currently implemented");
  }

  public void writeXML(OutputStream os) throws IOException {
	  System.err.println("writeXML is not currently implemented");
  }

  public void writeXMLElement(OutputStream os, Element element)
	throws IOException
  {
	  System.err.println("writeXMLElement is not currently implemented");
  }

  public void transformInit(int transformId) {
	  // no-op
  }

  public void deleteGlobal(int transformId) {
     // no-op
  }
  
  public XMLTokens getXMLTokens() {
	 // no-op
	  return null;
  }
  
  public boolean isDocumentModified() {
	  return false;
  }
  
  public boolean isElementModified(Element element) {
	  return false;
  }

  public Element getEnclosingElement(Node child) {
	System.err.println("getEnclosingElement is not currently implemented");
	return null;	  
  }

  public String getPrefixByNamespace(Node node, String namespaceURI) {
	  System.err.println("getPrefixByNamespace is not currently implemented");
	  return null;
  }

  public String getNamespaceByPrefix(Node node, String prefix) {
	  System.err.println("getNamespaceByPrefix is not currently implemented");
	  return null;
  }

  public boolean isSoap(int tokenMap[]) { return false; }

  public int[] getNodeSetTokenIndexArray(int xPathIndex) { return null; }
  public int[] getNodeSetTokenIndexArray(int groupId, int xPathIndex) { return null; }
  public String getFirstTextNodeString(int groupId, int xPathIndex) { return null; }
  public String getFirstTextNodeString(int xPathIndex) { return null; }
  
}
