/*
 * Starts an output element whose name comes from a fixed QName. When that name has a namespace
 * URI, the prefix-to-URI binding is declared on the element just opened.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.name.QName;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class CreateElement1 extends Template
{
    private QName  qname_;
    private String uri_;

    public CreateElement1(QName qname)
    {
        qname_ = qname;
        // The URI is read from the QName once, at construction, so instantiate does not ask the
        // QName again on every call.
        uri_ = qname.getNamespaceUri();
    }

    public void accept(TemplateVisitor visitor)
    {
        visitor.startElement(this, qname_, null);
    }

    public void instantiate(XsltContext context) throws IOException
    {
        context.output.startElement(uri_,qname_.getName(),null,qname_.isCDataSectionName());
        // The binding is added only after startElement, so it attaches to the new element, and
        // only when the QName has a URI.
        if (uri_ !=null) {
            context.output.addNamespace(qname_.getPrefix(),
                uri_,false);
        }
    }
}
