/*
 * Duplicates one stream of output events onto two outputs. Every event method calls out1 first and
 * then out2 with the same arguments, so an exception from out1 stops the event before out2 sees
 * it. Queries for a namespace prefix and for the root path are answered by out1 alone, and the
 * base URI is also taken from out1.
 */
package com.allezo.xml.output;

import com.allezo.xml.name.NamespaceDecl;

import java.io.IOException;

public class ForkOutput extends Output {

  private Output out1_;
  private Output out2_;
  
  public ForkOutput(OutputFormat outputFormat, Output out1, Output out2) {
    // out1 must be non-null, since its URI is read before the fields are set.
    super(outputFormat, out1.getUri());
    out1_ = out1;
    out2_ = out2;
  }
  
  public void endDocument() throws IOException {
    out1_.endDocument();
    out2_.endDocument();
  }
  
  public void startElement(String namespaceUri, String name, NamespaceDecl namespaceContext, boolean doNotEscapeChar) throws IOException {
    out1_.startElement(namespaceUri, name, namespaceContext, doNotEscapeChar);
    out2_.startElement(namespaceUri, name, namespaceContext, doNotEscapeChar);
  }
  
  public void endElement() throws IOException {
    out1_.endElement();
    out2_.endElement();
  }
  
  public void addNamespace(String prefix, String uri, boolean canShadow) throws IOException {
    out1_.addNamespace(prefix, uri, canShadow);
    out2_.addNamespace(prefix, uri, canShadow);
  }
  
  public String getNamespacePrefix(String uri) {
    // Only out1 is asked; the prefix that out2 uses is not consulted.
    return out1_.getNamespacePrefix(uri);
  }
  
  public void addAttribute(String name, String prefix, String namespaceUri, String value) throws IOException {
    out1_.addAttribute(name, prefix, namespaceUri, value);
    out2_.addAttribute(name, prefix, namespaceUri, value);
  }
  
  public void addText(String text) throws IOException {
    out1_.addText(text);
    out2_.addText(text);
  }
  
  public void addTextUnescaped(String text) throws IOException {
    out1_.addTextUnescaped(text);
    out2_.addTextUnescaped(text);
  }
  
  public void addComment(String value) throws IOException {
    out1_.addComment(value);
    out2_.addComment(value);
  }
  
  public void addProcessingInstruction(String target, String data) throws IOException {
    out1_.addProcessingInstruction(target, data);
    out2_.addProcessingInstruction(target, data);
  }


  public String getRootPath() {
    // This is likewise read from out1 only.
    return out1_.getRootPath();
  }
}
