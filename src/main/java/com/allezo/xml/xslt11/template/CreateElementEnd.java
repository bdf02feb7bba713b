/*
 * Closes the element most recently started on the output; it pairs with CreateElement, which
 * starts an element but never ends it.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class CreateElementEnd extends Template {
    
    public void accept(TemplateVisitor visitor) {
        visitor.endElement();
    }
    
    /**
     * @see Template#instantiate(XsltContext, Output)
     */
    public void instantiate(XsltContext c, Output r) throws IOException {
        r.endElement();
    }

}
