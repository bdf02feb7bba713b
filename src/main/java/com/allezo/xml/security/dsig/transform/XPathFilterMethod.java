package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.SignatureInput;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.XPathParseContext;
import com.allezo.xml.xpath10.parser.XPathParseException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Transform that applies an XPath expression to a node-set,
 * so only matched nodes are included in the output.
 * The expression is evaluated in the <em>given context</em>
 * consisting of the
 * complete input document: that is,
 * paths starting from '/' refer to the document root.
 * <p/>
 * The output is C14N.
 * <p/>
 */
public class XPathFilterMethod extends TransformMethod {
    public static final String ALGORITHM_URI =
        "http://www.w3.org/TR/1999/REC-xpath-19991116";

    public static final NamespaceDecl DSIG_EXPR_DECL =
        NamespaceDecl.XML_NAMESPACE_DECL.add("dsig", "http://www.w3.org/2000/09/xmldsig#");

    //-------------------------------------------------------------------------
    //  Abstract Methods
    //-------------------------------------------------------------------------

    public String getAlgorithmUri() {
        return ALGORITHM_URI;
    }

    //-------------------------------------------------------------------------
    //  Public Methods
    //-------------------------------------------------------------------------

    /**
     * Sets given expression and namespaces as the expression to be evaluated
     * by this transform.
     * @param expression the expression
     * @param decl the namespaces that are declared
     *             in or apply to the expression
     */
    public void setExpression(Expression expression, NamespaceDecl decl) {
        expression_ = expression;
        decl_ = decl;
    }

    /**
     * Parses the given expression and sets it as the expression to be evaluated
     * by this transform.
     *
     * @param expression the textual representation of the expression
     * @param decl the namespaces that are declared
     *             in or apply to the expression
     * @throws XPathParseException if the expression is syntactically invalid
     */
    public void setExpression(String expression, NamespaceDecl decl) throws XPathParseException {
        setExpression(expression, decl, null);
    }

    private void setExpression(String expression, NamespaceDecl decl, XmlCursor definingElement) throws XPathParseException {
        setExpression(parseExpression(expression, decl, definingElement), decl);
    }

    static Expression parseExpression(String expression, NamespaceDecl decl, XmlCursor definingElement)
        throws XPathParseException {
        DSigFunctionLibrary library = new DSigFunctionLibrary(definingElement);
        XPathParseContext pCtx= new XPathParseContext(library);
        while (decl != null && !decl.isXmlNamespaceDecl()) {
            pCtx.declareNamespace(decl.getPrefix(), decl.getNamespaceUri());
            decl = decl.next();
        }
        ExpressionParser parser = new ExpressionParser(pCtx);
        return parser.parseExpression(expression);
    }

    /**
     * Returns the Expression for this XPathFilterMethod
     */
    public Expression getExpression() {
        return expression_;
    }

    /**
     * Returns the NamespaceDecls for this XPathFilterMethod
     */
    public NamespaceDecl getNamespaceDecl() {
        return decl_;
    }

    //-------------------------------------------------------------------------

    public boolean canWriteToOutput() {
        return true;
    }

    public void process(ProcessContext context, Data data, OutputStream out)
        throws Exception {
        processC14n(context, data, false, false, out);
    }
    
    public void process(ProcessContext context, Data data, Output output) throws Exception {
        if (expression_ == null) {
            throw new XmlSecurityException("no expression defined");
        }

        XmlCursor cursor = data.createOrGetCursor(context);
        Writer writer = new Writer(expression_, cursor);
        writer.writeCursor(cursor, output);
    }

    //-------------------------------------------------------------------------
    //  I/O
    //-------------------------------------------------------------------------

    protected void readContent(SignatureInput input)
        throws XmlConfigException, IOException {
        expression_ = null;
        decl_ = null;
        input.toRequiredFirstChildElement();
        input.checkName("XPath");
        setExpression(input.getValue(), input.getNamespaceDecls(), input.getCursor().duplicate());
        input.toParent();
    }

    protected void writeContent(OutputContext context) throws IOException {
        context.output.startElement("http://www.w3.org/2000/09/xmldsig#", context.prefixDSigElement("XPath"));

        NamespaceDecl decl = decl_;
        while (decl != null && decl != NamespaceDecl.XML_NAMESPACE_DECL) {
            context.output.addNamespace(decl.getPrefix(), decl.getNamespaceUri(), true);
            decl = decl.next();
        }

        if (expression_ != null) {
            context.output.addText(expression_.toString());
        }
        context.output.endElement();
    }

    //-------------------------------------------------------------------------
    //  Inner Classes
    //-------------------------------------------------------------------------

    private static class Writer extends FilterWriter {
        private XPathContext context_;
        private Expression expression_;

        public Writer(Expression expression, XmlCursor cursor) {
            expression_ = expression;
            context_ = new XPathContext();
            context_.setPosition(1);
            context_.setSize(1);
            context_.setNode(cursor);
        }

        protected boolean accept(XmlCursor cursor) {
            return expression_.toBooleanValue(context_);
        }
    }
    
    //-------------------------------------------------------------------------
    //  Fields
    //-------------------------------------------------------------------------

    private Expression expression_;
    private NamespaceDecl decl_ = NamespaceDecl.XML_NAMESPACE_DECL;
}
