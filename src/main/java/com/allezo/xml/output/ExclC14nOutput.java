/*
 * Writes exclusive canonical XML by reusing the canonical output while swapping in
 * ExclC14nNsSupport, and by recording each element's qualified name so that support can read it
 * through getElementName.
 */
package com.allezo.xml.output;

import com.allezo.xml.XmlResult;
import com.allezo.xml.name.NamespaceDecl;

import java.io.IOException;

/**
 * Exclusive Canonical XML output.
 * @see C14nOutput
 */
public class ExclC14nOutput extends C14nOutput {

  // Fields
  private String elementName_;
  private ExclC14nNsSupport exclNamespaceSupport_;
  
  //-------------------------------------------------------------------------
  // Construction
  //-------------------------------------------------------------------------

  public ExclC14nOutput(OutputFormat oformat, XmlResult result) throws IOException {
    super(oformat, result);
    

  }
  protected NamespaceSupport createNamespaceSupport() {
    // The field has no initializer, so this assignment is kept even when a superclass constructor
    // makes the call.
    return  exclNamespaceSupport_ = new ExclC14nNsSupport(this, outputFormat_.getC14nInclusivePrefixList());
  }

  public void startElement(String namespaceUri, String name, NamespaceDecl namespaceContext, boolean b) throws IOException {
    // This is set before delegating so that namespace work done during super.startElement sees
    // this element's name.
    elementName_ = name;
    super.startElement(namespaceUri, name, namespaceContext, b);
  
  }
  //-------------------------------------------------------------------------
  // Package
  //-------------------------------------------------------------------------

  String getElementName() {
    return elementName_;
  }


  
}
