package com.allezo.xml.output;

import com.allezo.xml.name.NamespaceDecl;

/**
 * Result tree consumer that ignores all input.
 */
public class EmptyOutput extends Output {

    /**
    * Constructs a EmptyOutput.
    */
    public EmptyOutput() {
        // Both the format and the system id are null.
        this(null, null);
    }

    /**
     * Constructs a EmptyOutput with the specified OutputFormat instance.
     * @param outputFormat the OutputFormat instance
     * @param systemId the output URI
     */
    public EmptyOutput(OutputFormat outputFormat, String systemId) {
        super(outputFormat, systemId);
    }
        
//-----------------------------------------------------------------------------
// public from Output
//-----------------------------------------------------------------------------

    public void endDocument() {
        // do nothing
    }
    
    public void startElement(String namespaceUri, String tagName, NamespaceDecl context, boolean isCDataSectionElement) {
        // do nothing
    }
    
    public void endElement() {
        // do nothing
    }

    public void addNamespace(String prefix, String uri, boolean test) {
        // do nothing
    }
    
    /**
     * No prefix is ever bound, since declarations are discarded.
     */
    public String getNamespacePrefix(String uri) {
        return null;
    }
    
    public void addAttribute(String name, String prefix, String uri, String value) {
        // do nothing
    }
    
    public void addText(String text) {
        // do nothing
    }
    
    public void addTextUnescaped(String text) {
        // do nothing
    }
    
    public void addComment(String text) {
        // do nothing
    }
    
    public void addProcessingInstruction(String target, String data) {
        // do nothing
    }
    
    /**
     * Returns itself, so nested output is discarded as well.
     */
    public Output getSubOutput(String toplevelElementName, OutputFormat outputFormat) {
        return this;
    }
    
    public String getRootPath() {
        // No element is ever tracked, so there is no root path.
        return null;
    }
    
}
