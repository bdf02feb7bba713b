package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * Represents an &lt;xsl:text disable-output-escaping="yes"&gt; instruction.
 */
public class CreateTextUnescaped extends Template {
    private String text_;

    /**
     * Creates a new instance of CreateTextUnescaped
     *
     * @param text the text to be added to the output
     */
    public CreateTextUnescaped(String text) {
        text_ = text;
    }

    public void accept(TemplateVisitor visitor) {
        visitor.text(text_, true);
    }

    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r) throws IOException {
        // Bypasses output escaping, so characters such as "<" reach the output as markup. The
        // visitor receives the flag true for this case.
        r.addTextUnescaped(text_);
    }
}
