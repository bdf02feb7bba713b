/*
 * Builds an XSLT parse error whose message is the parser text followed by a parenthesized context
 * that names the base URI, the offending node and the nested cause. The cursor constructor takes
 * the base URI from the node and keeps the cursor, so getContext and getNodeInfo describe the node
 * only when the message is asked for.
 */
package com.allezo.xml.xslt11.parser;

import com.allezo.xml.NodeType;
import com.allezo.xml.XmlConfigException;
import com.allezo.xml.cursor.XmlCursor;

public class XsltParseException extends XmlConfigException {
  public XsltParseException(String parserMsg, String baseUri, Exception cause) {
    super(parserMsg, cause);
    parserMsg_ = parserMsg;
    baseUri_ = baseUri;
  }

  public XsltParseException(String parserMsg, XmlCursor node, Exception cause) {
    this(parserMsg, node.getDocumentBaseUri(), cause);
    node_ = node;
  }

  /**
   * The context is rebuilt on every call, so the node description reads the cursor at the moment
   * the message is requested.
   */
  public String getMessage() {
    return parserMsg_ + getContext();
  }

  public String getContext() {
    String context = "";

    if (baseUri_ != null) context += ("baseUri='"+baseUri_+"' ");
    if (node_ != null) {
      // add node
      context += node_.getNodeTypeName() + '=' + getNodeInfo(node_) + ' ';
      if (node_.getNodeType() == NodeType.ATTRIBUTE) {
        // for attributes add parent
        node_.pushPosition();
        node_.toParent();
        context += (", Element=" + getNodeInfo(node_) + ' ');
        node_.popPosition();
      }
    }
    if (getCause() != null) context += ("nested exception = '" + getCause() + "'");
    // The trailing space is trimmed before wrapping; with only a base URI of a.xsl the context is
    // " (baseUri='a.xsl')", and with no URI, node or cause it stays empty and the message is just
    // the parser text.
    if (context.length() > 0) context = (" (" + context.trim() + ")");
    return context;
  }

  public String getParserMessage() {
    return parserMsg_;
  }

  public String getBaseUri() {
    return baseUri_;
  }

  public XmlCursor getNode() {
    return node_;
  }

  public String getNodeInfo(XmlCursor node) {
    if (node == null) return null;
    String info;

    switch (node.getNodeType()) {
      case NodeType.ELEMENT:
        info = node.getNodeName();
        // add location in file of this element
        int lineNumber = node.getNodeLineNumber();
        // When the cursor reports -1 the line suffix is left out and only the element name
        // remains.
        if (lineNumber != -1) {
          info += (" (line "+lineNumber+')');
        }
        break;

      case NodeType.TEXT:
      case NodeType.COMMENT:
        info = "'" + node.getNodeValue() + "'";
        break;

      case NodeType.ATTRIBUTE:
      case NodeType.PROCESSING_INSTRUCTION:
        info = node.getNodeName();
        break;

      // Any other node type, such as the document node, is labelled "#root".
      default:
        info = "#root";
        break;
    }
    return info;
  }

  private String parserMsg_;
  private String baseUri_;
  private XmlCursor node_;
}
