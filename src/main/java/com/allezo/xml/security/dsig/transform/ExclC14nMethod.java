/*
 * Exclusive canonicalization transform, with or without comments, that can carry an
 * InclusiveNamespaces prefix list. readContent parses the list from the transform's child element,
 * writeContent writes it back, and getC14nOutput passes it into the ExclC14nOutput format. The
 * empty prefix stands for the default namespace and appears as #default in the PrefixList
 * attribute.
 */
package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.output.ExclC14nOutput;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.dsig.SignatureInput;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ExclC14nMethod extends C14nMethod {

    public static final String URI = "http://www.w3.org/2001/10/xml-exc-c14n#";
    public static final String URI_WITH_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";

    private ArrayList inclusivePrefixes_;

    public ExclC14nMethod(boolean withComments) {
        // The URI is chosen from the flag, so the algorithm identifier always matches the comment
        // setting.
        super(withComments, withComments ? URI_WITH_COMMENTS : URI);
    }
    protected ExclC14nMethod(String uri) {
        // The comment flag comes from the URI: only the WithComments URI enables comments, and any
        // other uri disables them.
        super(URI_WITH_COMMENTS.equals(uri), uri);
    }

    public void addInclusivePrefix(String prefix) {
        if (prefix == null)
            throw new IllegalArgumentException("prefix is null");

        if (inclusivePrefixes_ == null)
            inclusivePrefixes_ = new ArrayList();
        inclusivePrefixes_.add(prefix);
    }
    public ArrayList getInclusivePrefixes() {
        // Returns the stored list itself, or null when no prefixes are set.
        return inclusivePrefixes_;
    }
    public void setInclusivePrefixes(ArrayList prefixes) {
        // An empty list becomes null, so writeContent and the output format treat it as absent.
        inclusivePrefixes_ = (prefixes != null && prefixes.size() != 0) ? prefixes : null;
    }

    protected Output getC14nOutput(boolean withComments, boolean indent, OutputStream out) throws IOException {
        XmlResult result = new XmlResult(out);
        OutputFormat format = new OutputFormat();
        format.setMethod("c14n-exclusive");
        // This uses the method's own comment setting rather than the withComments parameter.
        format.setC14nWithComments(getWithComments());
        format.setIndent(indent);
        format.setC14nInclusivePrefixList(inclusivePrefixes_);

        return new ExclC14nOutput(format, result);
    }

    protected void readContent(SignatureInput input) throws XmlConfigException, IOException {
        // initialize inclusive prefixes; the inclusive namespaces element
        // is optional
        inclusivePrefixes_ = null;
        if (input.toFirstChildElement()) {
            // Only the first child element is examined; a child of any other name is ignored.
            if (input.matchName("InclusiveNamespaces", URI)) {
                // an empty PrefixList attribute just does not define
                // any inclusive prefixes
                String list = input.getAttributeValue("PrefixList");
                inclusivePrefixes_ = new ArrayList();
                // Tokens are separated by whitespace; for example, "#default ds" yields ["",
                // "ds"].
                StringTokenizer tokenizer = new StringTokenizer(list);
                while (tokenizer.hasMoreTokens()) {
                    String prefix = tokenizer.nextToken();
                    inclusivePrefixes_.add(prefix.equals("#default") ? "" : prefix);
                }
                if (inclusivePrefixes_.size() == 0)
                    inclusivePrefixes_ = null;
            }
            // Moves back to the transform element, which happens only when a child was entered.
            input.toParent();
        }
    }

    protected void writeContent(OutputContext context) throws IOException {
        if (inclusivePrefixes_ != null) {
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < inclusivePrefixes_.size(); i++) {
                if (i > 0) s.append(' ');
                String prefix = (String)inclusivePrefixes_.get(i);
                // The mapping reverses readContent; for example, ["", "ds"] is written as
                // "#default ds".
                s.append(prefix.length() == 0 ? "#default" : prefix);
            }

            context.output.startElement(URI, "InclusiveNamespaces");
            // Declares the exc-c14n namespace as the default namespace on the InclusiveNamespaces
            // element.
            context.output.addNamespace("", URI, false);
            context.output.addAttribute("PrefixList", s.toString());
            context.output.endElement();
        }
    }
}
