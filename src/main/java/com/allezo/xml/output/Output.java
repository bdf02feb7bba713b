package com.allezo.xml.output;

import com.allezo.xml.XmlResult;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.stream.Stream;
import com.allezo.xml.util.UriUtil;

import java.io.IOException;

/**
 * Abstract markup output implementation - e.g., used for an alternate XML
 * output or for HTML/TEXT output.
 */
public abstract class Output {

  //-------------------------------------------------------------------------
  // Fields
  //-------------------------------------------------------------------------
  
  private String uri_;
  protected OutputFormat outputFormat_;
  
  //-------------------------------------------------------------------------
  // Construction
  //-------------------------------------------------------------------------
  
  /**
   * Must set the uri used as base for relative links.
   * @param outputFormat
   * @param uri
   */
  public Output(OutputFormat outputFormat, String uri) {
    outputFormat_ = outputFormat;
    // A null URI is stored as "", so getUri() never returns null.
    uri_ = (uri == null) ? "" : uri;
  }

  public final String getUri() {
    return uri_;
  }
  
  //-------------------------------------------------------------------------
  // interface
  //-------------------------------------------------------------------------

  public OutputFormat getOutputFormat() {
    return outputFormat_;
  }
  
  public Stream getStream() {
    // null means this output writes no byte stream.
    return null;
  }
  
  public abstract void endDocument() throws IOException;

  /**
   * Pass information about namespaces likely to be used in the output.
   * Implementations may ignore this.
   * @param supersetNsContext The namespace decl.
   */
  public void setSupersetNamespaceDecl(NamespaceDecl supersetNsContext) {
    // ignore
  }
  /**
   * Throws an IllegalStateException if the call is not allowed.
   * @param isOkToCall
   */
  protected void assertCanSetSuperSetNsDecl(boolean isOkToCall) {
    if (!isOkToCall) {
      throw new IllegalStateException("cannot call setSupersetNamespaceContext() now");
    }
  }
  
  public void startElement(String name) throws IOException {
    // No namespace, no context and no CDATA handling are passed on.
    startElement(null, name, null, false);
  }
  
  public void startElement(String namespaceUri, String qname) throws IOException {
    startElement(namespaceUri, qname, null, false);
  }

  /**
   * 
   * @param namespaceUri may be null for non namespace event handlers.
   * @param qname
   * @param namespaceContext The namespace context - may be null.
   * @param isCDataSectionElement if true Character data within this element is output as CDATA sections.
   * @throws IOException - if start of node error happens.
   */
  public abstract void startElement(final String namespaceUri, final String qname, final NamespaceDecl namespaceContext, final boolean isCDataSectionElement) throws IOException;
  
  /**
   * Ends an element.
   * @throws IOException IO error.
   */
  public abstract void endElement() throws IOException;
  
  /**
   * Adds a namespace definition.
   *  
   * @param prefix The prefix (may be null).
   * @param uri The namespace URI.
   * @param isSingleDecl implementation specific flag for the declaration.
   * @throws IOException - if the namespace is rejected.
   */
  public abstract void addNamespace(String prefix, String uri, boolean isSingleDecl) throws IOException;
  /**
   * Maps an namespaceUri to the used prefix.
   */
  public abstract String getNamespacePrefix(String namespaceUri);
  
  /**
   * Allows to add attributes to the current element. The attribute
   * may no longer be added after any subsequent method of this class
   * is called.
   * 
   * @param name The name.
   * @param prefix The prefix - if given the local name must be specified without the prefix.
   * @param namespaceUri The namespace URI.
   * @param value The value.
   * @throws IOException - if the attribute added or the prefix changes error happens.
   */
  public abstract void addAttribute(String name, String prefix, String namespaceUri, String value) throws IOException;
  
  /**
   * Adds an attribute to the current element. The attribute
   * may no longer be added after any subsequent method of this class
   * is called.
   * @param name The qualified name.
   * @param value The value.
   * @throws IOException IO error.
   */
  public void addAttribute(String name, String value) throws IOException {
    // The name is used as given. Without a prefix or URI, no namespace adjustment happens.
    addAttribute(name, null, null, value);
  }
  
  /**
   * Adds a text within the current element.
   * @param text The text, not normalized.
   * @throws IOException IO error.
   */
  public abstract void addText(String text) throws IOException;

  /**
   * Adds an unescaped text.  If the Output does not allow unescaped text it will throw UnsupportedOperationException
   * @param text
   * @throws IOException
   * @throws UnsupportedOperationException
   */
  public abstract void addTextUnescaped(String text)throws IOException;
  /**
   * Adds a comment.
   * @param value The comment.
   * @throws IOException IO error.
   */
  public abstract void addComment(String value) throws IOException;
  
  /**
   * Adds a processing instruction.
   * @param target The target.
   * @param data The data.
   * @throws IOException IO error.
   */
  public abstract void addProcessingInstruction(String target, String data) throws IOException;

  /**
   * Creates an output for the given href, resolved against the uri of this output.
   * @param href The href either absolute or relative to the href of the parent output.
   * @param outputFormat The output format for the new output
   * @return the new output
   */
  public Output getSubOutput(final String href, final OutputFormat outputFormat) throws IOException {
    // href is resolved against this output's base URI.
    String unresolvedUri = UriUtil.getUri(href, uri_);
    String uri;
    if (unresolvedUri.startsWith("file://")) {
      uri = unresolvedUri.substring(7);
    } else {
      uri = unresolvedUri;
    }
    XmlResult subResult = new XmlResult(uri);
    return OutputFactory.createOutput(outputFormat, subResult);
  }

  /**
   * If implemented any resources are freed.
   */
  public void cleanup() throws IOException {
    // default: nothing to be done.
  }
  
  /**
   * This may returns a name for storing attribute values with the given name.
   * If not supported returns null.
   */
  public abstract String getRootPath();
  
  protected void convertException(Exception x) throws IOException {
    // IOExceptions are rethrown unchanged and anything else is wrapped with its cause. This method
    // never returns normally.
    if (x instanceof IOException) {
      throw (IOException)x;
    }
    IOException iox = new IOException("output exception: " + x);
    iox.initCause(x);
    throw iox;
  }


}
