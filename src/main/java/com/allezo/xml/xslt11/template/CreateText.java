/*
 * Implements literal text output: the fixed string is written as ordinary, escaped text each time
 * it runs.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class CreateText extends Template {
    private String text_;
    
    /** Creates a new instance of CreateText */
    public CreateText (String text) {
        text_ = text;
    }
    
    public void accept(TemplateVisitor visitor) {
        // The false flag marks escaping as enabled, unlike the unescaped text template, which
        // passes true.
        visitor.text(text_, false);
    }
    
    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r) throws IOException {
        r.addText(text_);
    }
}
