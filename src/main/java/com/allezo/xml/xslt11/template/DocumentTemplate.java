/*
 * Sends the output of its content template to a separate document. The href is evaluated and
 * checked with the security manager. It is then used with a freshly built output format to open a
 * sub-output, which is filled, ended and cleaned up.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.xslt11.AttributeValue;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * Writes the result of its template to a separate output document.
 */
public class DocumentTemplate extends Template {
    private AttributeValue href_;
    private String xslUri_;
    private OutputFormatTemplate format_;
    private Template template_;

    /**
     * Creates a new instance of DocumentTemplate
     */
    public DocumentTemplate(String xslUri, AttributeValue href, OutputFormatTemplate format, Template template) {
        xslUri_ = xslUri;
        href_ = href;
        format_ = format;
        template_ = addChild(template);
    }

    public void accept(TemplateVisitor visitor) {
        visitor.document(xslUri_, href_, format_, template_);
    }

    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r) throws IOException {
        String href = href_.evaluate(c);
        // The check is given the stylesheet URI, the current output's URI and the target href, and
        // happens before the sub-output is requested.
        c.getSecurityManager().checkDocumentWrite(xslUri_, r.getUri(), href);
        // A new format on each run keeps settings from one written document out of the next.
        OutputFormat format = new OutputFormat();
        format_.initOutputFormat(c, format);
        Output subResultBuilder = r.getSubOutput(href, format);
        // A null sub-output means no document is written, and the content template is not run.
        if (subResultBuilder != null) {
            // cleanup runs even if the content or endDocument throws; endDocument is reached only
            // after the content has completed.
            try {
                instantiate(c, subResultBuilder, template_);
                subResultBuilder.endDocument();
            }
            finally {
                subResultBuilder.cleanup();
            }
        }
    }
}
