/*
 * Template that does nothing: accept calls no visitor method, and the two-argument instantiate
 * writes nothing.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class NullTemplate
extends Template
{
    public void accept(TemplateVisitor visitor) { }
    public void instantiate(XsltContext context, Output output) throws IOException { }
}
