/*
 * Passes each output event it overrides straight to a wrapped Output, so a subclass can override
 * just the calls it changes and inherit forwarding for the rest. The wrapping constructor copies
 * the target's format and URI, so both report the same settings. The other constructor leaves
 * output_ unset, so it must be assigned before any forwarded call.
 */
package com.allezo.xml.output;

import com.allezo.xml.name.NamespaceDecl;

import java.io.IOException;

public class ProxyOutput extends Output
{
    public ProxyOutput (OutputFormat format, String uri) { super (format, uri); }
    public ProxyOutput (Output output)
    {
        this (output.getOutputFormat (), output.getUri ());
        output_ = output;
    }

    public void endDocument () throws IOException
        { output_.endDocument (); }
    public void setSupersetNamespaceDecl (NamespaceDecl decl)
        { output_.setSupersetNamespaceDecl (decl); }
    public void startElement (String namespaceUri, String name, NamespaceDecl namespaceContext, boolean isCDataSectionElement) throws IOException
        { output_.startElement (namespaceUri, name, namespaceContext, isCDataSectionElement); }
    public void endElement () throws IOException
        { output_.endElement (); }
    public void addNamespace (String prefix, String uri, boolean test) throws IOException
        { output_.addNamespace (prefix, uri, test); }
    public String getNamespacePrefix (String uri)
        { return output_.getNamespacePrefix (uri); }
    public void addAttribute (String name, String prefix, String uri, String value) throws IOException
        { output_.addAttribute (name, prefix, uri, value); }
    public void addText (String text) throws IOException
        { output_.addText (text); }
    public void addTextUnescaped (String text) throws IOException
        { output_.addTextUnescaped (text); }
    public void addComment (String value) throws IOException
        { output_.addComment (value); }
    public void addProcessingInstruction (String target, String data) throws IOException
        { output_.addProcessingInstruction (target, data); }
    public void cleanup () throws IOException
        { output_.cleanup (); }
    public String getRootPath ()
        { return output_.getRootPath (); }

    /**
     * Target of every forwarded call; subclasses can read or assign it.
     */
    protected Output output_;
}
