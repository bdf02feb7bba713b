/*
 * Writes only the character data of the result to a Stream that StreamFactory makes for the
 * XmlResult and the format's encoding. Element, attribute, namespace, comment and
 * processing-instruction calls do nothing, and text is written as given, with no escaping, whether
 * or not it is marked unescaped. endDocument and cleanup flush the stream, and cleanup then
 * releases the result.
 */
package com.allezo.xml.output;

import com.allezo.io.Encoding;
import com.allezo.xml.XmlResult;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.stream.Stream;
import com.allezo.xml.output.stream.StreamFactory;

import java.io.IOException;

public class TextOutput extends Output {
    public TextOutput(OutputFormat outputFormat, XmlResult xmlResult) 
      throws IOException {
        super(outputFormat, xmlResult.getUri());
        result_ = xmlResult;
        Encoding encoding = outputFormat.getEncoding(null);
        stream_ = StreamFactory.createStream(result_, encoding);
    }
    public Stream getStream() {
        return stream_;
    }
    public void endDocument() throws IOException {
        stream_.flush();
    }
    public void startElement(String namespaceUri, String name, NamespaceDecl namespaceContext, boolean isCDataSectionElement) { }
    public void endElement() { }
    public void addNamespace(String prefix, String uri, boolean test) { }
    /**
     * Text output has no namespace prefixes, so every lookup gives null.
     */
    public String getNamespacePrefix(String uri) { return null; }
    public void addAttribute(String name, String prefix, String uri, String value) { }
    public void addComment(String value) { }
    public void addProcessingInstruction(String target, String data) { }
    public void addText(String text)
      throws IOException {
        stream_.printString(text);
    }
    public void addTextUnescaped(String text)
      throws IOException {
        stream_.printString(text);
    }
    public void cleanup()
      throws IOException {
        // result_.cleanup runs in the finally block so the result is released even when flushing
        // throws.
        try {
            if (stream_ != null) {
                stream_.flush();
            }
        }
        finally {
            result_.cleanup();
        }
    }
    public String getRootPath() {
        return null;
    }
    private Stream stream_;
    private XmlResult result_;
}
