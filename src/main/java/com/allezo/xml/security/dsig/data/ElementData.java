/*
 * Serializes a signature element as signature data, looking up the prefix bound to the XML
 * Signature namespace once at construction and passing it to the element on every write.
 */
package com.allezo.xml.security.dsig.data;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.SignatureElement;

public class ElementData extends StructuredData
{
    private SignatureElement element_;
    private NamespaceDecl nsDecl_;
    private String prefix_;

    public ElementData(String uri, boolean indent, SignatureElement element, NamespaceDecl nsDecl)
    {
        super(uri, indent);
        if(element == null) throw new IllegalArgumentException("element is null");
        element_ = element;
        nsDecl_ = nsDecl;
        // Stays null when no namespace declaration is supplied, and the element is then written
        // with a null prefix.
        prefix_ = (nsDecl == null ? null : nsDecl.getPrefix("http://www.w3.org/2000/09/xmldsig#"));
    }

    public void writeTo(ProcessContext context, Output output)
        throws Exception
    {
        if(nsDecl_ != null) output.setSupersetNamespaceDecl(nsDecl_);
        element_.write(new OutputContext(output, prefix_, null));
    }
}
