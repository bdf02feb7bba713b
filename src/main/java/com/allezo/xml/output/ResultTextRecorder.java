/*
 * Collects only the text produced outside any element and ignores markup, comments and processing
 * instructions. startElement and endElement track the nesting depth that decides whether text
 * counts. For example, addText("a"), then an element containing "b", then addText("c") leaves "ac"
 * for toString.
 */
package com.allezo.xml.output;

import com.allezo.util.TextBuffer;
import com.allezo.xml.name.NamespaceDecl;

import java.io.IOException;

public class ResultTextRecorder extends Output
{
    public ResultTextRecorder ()
    {
        super (null, null);
    }

    public void endDocument ()
    {
        throw new Error ("should not be called");
    }

    public void startElement (String namespaceUri, String name, NamespaceDecl namespaceContext, boolean isCDataSectionElement)
    {
        level_++;
    }

    public void endElement ()
    {
        level_--;
    }

    public void addAttribute (String name, String prefix, String uri, String value)
    {
    }

    public void addNamespace (String prefix, String uri, boolean test)
    {
    }

    public String getNamespacePrefix (String uri)
    {
        return null;
    }

    public void addComment (String value)
    {
    }

    public void addProcessingInstruction (String target, String value)
    {
    }

    public void addText (String text)
    {
        if (level_ == 0)
            result_.append (text);
    }

    public void addTextUnescaped (String text)
    {
        if (level_ == 0)
            result_.append (text);
    }

    /**
     * Cannot host a secondary result document, so any request for one fails with an IOException.
     */
    public Output getSubOutput (String href, OutputFormat format) throws IOException
    { throw new IOException ("cannot build a subdocument"); }

    public void cleanup ()
    {
        // Empties the collected text; the depth counter is left as it is.
        result_.setLength (0);
    }

    public String getRootPath () { return null; }

    public String toString () { return result_.toString (); }

    private TextBuffer result_ = new TextBuffer ();

    private int level_;
}
