/*
 * Template that appends the current node's value as text to the context output.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class NodeValue
extends Template
{
    public void accept(TemplateVisitor visitor)
    { visitor.nodeValue(this); }

    public void instantiate(XsltContext context) throws IOException
    { context.output.addText(context.getNode().getNodeValue()); }
}
