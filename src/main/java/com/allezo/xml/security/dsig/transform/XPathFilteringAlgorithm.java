package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.NodeType;
import com.allezo.xml.XmlConfigException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.XmlSignatureException;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.XPathParseContext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * XPath Filtering transform algorithm.
 */
public class XPathFilteringAlgorithm
    extends TransformAlgorithm {

  /**
   * http://www.w3.org/TR/1999/REC-xpath-19991116
   */
  public static final String URI = "http://www.w3.org/TR/1999/REC-xpath-19991116";

  /**
   * Constructor.
   */
  public XPathFilteringAlgorithm() {

    super(URI);
  }

  /**
   * @see com.allezo.xml.security.dsig.transform.TransformAlgorithm#canWriteToOutput()
   */
  public boolean canWriteToOutput() {

    return true;
  }

  /**
   * Writes the nodes of the input for which the expression is true, each node evaluated as the
   * context node. The caller ends the document.
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, com.allezo.xml.output.Output)
   */
  public void process(ProcessContext cxt, Data input, Output output)
      throws Exception {
    if (expression_ == null) {
      throw new XmlSignatureException("no expression defined");
    }
    final XmlCursor cursor = getCursor(cxt, input);
    // a node-set read from octets keeps its comments
    final boolean withComments = getWithComments(input);
    final XPathContext context = new XPathContext();
    context.setPosition(1);
    context.setSize(1);
    context.setNode(cursor);
    FilterWriter writer = new FilterWriter() {
      protected boolean accept(XmlCursor c) {
        return (withComments || c.getNodeType() != NodeType.COMMENT)
          && expression_.toBooleanValue(context);
      }
    };
    cursor.pushPosition();
    try {
      writer.write(cursor, output);
    }
    finally {
      cursor.popPosition();
    }
  }

  /**
   * Writes the filtered node-set canonicalized to the OutputStream.
   * @see com.allezo.xml.security.dsig.data.DataProcessor#process(com.allezo.xml.security.dsig.ProcessContext,
   *      com.allezo.xml.security.dsig.data.Data, java.io.OutputStream)
   */
  public void process(ProcessContext cxt, Data input, OutputStream output)
      throws Exception {
    Output canonOutput = getC14nOutput(input, output);
    try {
      process(cxt, input, canonOutput);
      canonOutput.endDocument();
    } finally {
      canonOutput.cleanup();
    }
  }

  protected boolean hasParameters() {
    return true;
  }

  /**
   * Reads the XPath child element: its text is the expression, its innermost namespace declarations
   * (not undeclarations) bind the prefixes, and here() is the element itself.
   */
  protected void readParameters(ReadContext cxt)
      throws XmlConfigException, IOException {
    cxt.toRequiredFirstChildElement("XPath");
    XmlCursor element = cxt.getCursor();
    decl_ = element.getNamespaceDecl();
    XPathParseContext pCtx = new XPathParseContext(new DSigFunctionLibrary(element.duplicate()));
    for (NamespaceDecl decl = decl_; decl != null && !decl.isXmlNamespaceDecl(); decl = decl.next()) {
      if (!decl.isUndeclaration() && decl_.find(decl.getPrefix()) == decl) pCtx.declareNamespace(decl.getPrefix(), decl.getNamespaceUri());
    }
    text_ = cxt.getValue();
    expression_ = new ExpressionParser(pCtx).parseExpression(text_);
  }

  /**
   * Writes the XPath element with the text as read and the prefixes in scope; XPath 1.0 never uses
   * the default namespace.
   */
  protected void writeParameters(Output output) throws IOException {
    output.startElement("http://www.w3.org/2000/09/xmldsig#", "XPath");
    for (NamespaceDecl decl = decl_; decl != null && !decl.isXmlNamespaceDecl(); decl = decl.next()) {
      if (decl.getPrefix().length() > 0 && decl_.find(decl.getPrefix()) == decl) output.addNamespace(decl.getPrefix(), decl.getNamespaceUri(), true);
    }
    output.addText(text_);
    output.endElement();
  }

  private Expression expression_;
  private String text_;
  private NamespaceDecl decl_;
}
