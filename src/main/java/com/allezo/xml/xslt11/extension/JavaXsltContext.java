/*
 * Adapts the engine's XsltContext to the W3C XSLTContext interface that a Java extension method
 * can declare as its first parameter. Position, size and system properties delegate to the engine,
 * and the getXp methods return the context and current nodes as cursors. Every DOM-based accessor
 * throws IllegalStateException.
 */
package com.allezo.xml.xslt11.extension;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.expr.SystemProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.xsl.XSLTContext;

/**
 * @exclude
 */
public class JavaXsltContext implements XSLTContext {

  private XsltContext context_;

  public JavaXsltContext(XsltContext context) {
    context_ = context;
  } // ctor

  public Object systemProperty(String namespaceURI, String localName) {
    // Looks the property up through SystemProperty and unwraps the XPath result to a plain Java
    // value.
    return SystemProperty.toXObject(namespaceURI, localName).toValue();
  }

  public int getContextPosition() {
    return context_.getPosition();
  }

  public int getContextSize() {
    return context_.getSize();
  }

  public Node getContextNode() throws IllegalStateException {
    throw new IllegalStateException("getContextNode() is not supported");
  }

  public XmlCursor getXpContextNode() {
    return context_.getNode();
  }

  public Node getCurrentNode() throws IllegalStateException {
    throw new IllegalStateException("getCurrentNode() is not supported");
  }

  public XmlCursor getXpCurrentNode() {
    return context_.getCurrentNode();
  }

  public Document getOwnerDocument() throws IllegalStateException {
    throw new IllegalStateException("getOwnerDocument() is not supported");
  }

  public String stringValue(Node node) throws IllegalStateException {
    throw new IllegalStateException("stringValue() is not supported");
  }

} // class JavaXsltContext
