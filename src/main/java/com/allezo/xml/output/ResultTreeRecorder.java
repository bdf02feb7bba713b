/*
 * Records the stream of output events as a singly linked list of items, then replays them in the
 * same order onto another Output through writeTo. Each event method appends one item holding its
 * arguments, and text items also feed getStringContent, which concatenates the recorded text. Each
 * request for a secondary document creates a child recorder. The children are replayed after the
 * main stream, each into a sub-output obtained from the target, and a child's own children are
 * replayed the same way.
 */
package com.allezo.xml.output;

import com.allezo.xml.name.NamespaceDecl;

import java.io.IOException;
import java.util.Vector;

public class ResultTreeRecorder extends Output
{
    /**
     * List node for one recorded event: writeTo re-issues the event on a target, and
     * getStringContent adds the event's text. The default adds nothing, so only Text items
     * contribute.
     */
    private static abstract class Item
    {
        public abstract void writeTo (Output output) throws IOException;
        public void getStringContent (StringBuffer s) { }

        private Item next_;
    }

    private static class SuperSetContext extends Item
    {
        public SuperSetContext (NamespaceDecl namespaceContext)
        {
            super ();
            namespaceContext_ = namespaceContext;
        }

        public void writeTo (Output output) throws IOException
        { output.setSupersetNamespaceDecl (namespaceContext_); }

        private String name_;
        private NamespaceDecl namespaceContext_;
        private String namespaceUri_;
        private boolean isCDataSectionElement_;
    }

    private static class ElementStart extends Item
    {
        public ElementStart (String name, String namespaceUri, NamespaceDecl namespaceContext, boolean isCDataSectionElement)
        {
            super ();
            name_ = name;
            namespaceUri_ = namespaceUri;
            namespaceContext_ = namespaceContext;
            isCDataSectionElement_ = isCDataSectionElement;
        }

        public void writeTo (Output output) throws IOException
        { output.startElement (namespaceUri_, name_, namespaceContext_, isCDataSectionElement_); }

        private String name_;
        private NamespaceDecl namespaceContext_;
        private String namespaceUri_;
        private boolean isCDataSectionElement_;
    }

    private static class ElementEnd extends Item
    {
        public void writeTo (Output output) throws IOException
        { output.endElement (); }
    }

    private static class Attribute extends Item
    {
        /**
         * Takes uri before prefix, the reverse of addAttribute; writeTo swaps them back into
         * Output's prefix-then-uri order.
         */
        public Attribute (String name, String uri, String prefix, String value)
        {
            super ();
            name_ = name; value_ = value; uri_ = uri; prefix_ = prefix;
        }

        public void writeTo (Output output) throws IOException
        { output.addAttribute (name_, prefix_, uri_, value_); }

        private String name_;
        private String uri_;
        private String prefix_;
        private String value_;
    }

    private static class Ns extends Item
    {
        public Ns (String prefix, String uri, boolean test)
        {
            super ();
            prefix_ = prefix; uri_ = uri; test_ = test;
        }

        public void writeTo (Output output) throws IOException
        { output.addNamespace (prefix_, uri_, test_); }

        private String prefix_;
        private String uri_;
        private boolean test_;
    }

    private static class Comment extends Item
    {
        public Comment (String value)
        {
            super ();
            value_ = value;
        }

        public void writeTo (Output output) throws IOException
        { output.addComment (value_); }

        private String value_;
    }

    private static class Pi extends Item
    {
        public Pi (String name, String value)
        {
            super ();
            name_ = name;
            value_ = value;
        }

        public void writeTo (Output output) throws IOException
        { output.addProcessingInstruction (name_, value_); }

        private String name_;
        private String value_;
    }

    private static class Text extends Item
    {
        public Text (String value, boolean disableOutputEscaping)
        {
            super ();
            value_ = value;
            disableOutputEscaping_ = disableOutputEscaping;
        }

        /**
         * Keeps the escaping choice made when the text was recorded, so unescaped text is replayed
         * unescaped.
         */
        public void writeTo (Output output) throws IOException
        {
            if (disableOutputEscaping_)
                output.addTextUnescaped (value_);
            else
                output.addText (value_);
        }

        public void getStringContent (StringBuffer s)
        { s.append (value_); }

        private String value_;
        private boolean disableOutputEscaping_;
    }

    // Instance

    public ResultTreeRecorder () { this (new OutputFormat(), null); }

    public ResultTreeRecorder (OutputFormat format, String uri)
    {
        super (format, uri);
    }

    public void endDocument ()
    {
        // nothing
    }

    public void setSupersetNamespaceDecl (NamespaceDecl decl)
    {
        addItem (new SuperSetContext (decl));
    }

    public void startElement (String namespaceUri, String name, NamespaceDecl namespaceContext, boolean isCDataSectionElement) throws IOException
    {
        addItem (new ElementStart (name, namespaceUri, namespaceContext, isCDataSectionElement));
    }

    public void endElement ()
    {
        addItem (new ElementEnd ());
    }

    public void addAttribute (String name, String prefix, String uri, String value)
    {
        addItem (new Attribute (name, uri, prefix, value));
    }

    public void addNamespace (String prefix, String uri, boolean test)
    {
        addItem (new Ns (prefix, uri, test));
    }

    public String getNamespacePrefix (String uri)
    {
        return null;
    }

    public void addComment (String value)
    {
        addItem (new Comment (value));
    }

    public void addProcessingInstruction (String target, String value)
    {
        addItem (new Pi (target, value));
    }

    public void addText (String text) throws IOException
    {
        // Running total of recorded text length, used only to size the buffer in getStringContent.
        textLength_ += text.length ();
        addItem (new Text (text, false));
    }

    public void addTextUnescaped (String text) throws IOException
    {
        textLength_ += text.length ();
        addItem (new Text (text, true));
    }

    /**
     * Appends in constant time through lastItem_; the first item sets both ends.
     */
    private void addItem (Item item)
    {
        if (firstItem_ == null)
        {
            firstItem_ = lastItem_ = item;
        }
        else
        {
            lastItem_.next_ = item;
            lastItem_ = item;
        }
    }

    /**
     * True only when no events were recorded; child recorders are not considered.
     */
    public boolean isEmpty () { return (firstItem_ == null); }

    /**
     * Concatenates escaped and unescaped text in recording order and skips everything else. The
     * result is built on the first call, and later calls return content_ as it is.
     */
    public String getStringContent()
    {
        if (content_==null)
        {
            StringBuffer s = new StringBuffer(textLength_);
            for (Item item = firstItem_; item != null; item = item.next_)
                item.getStringContent(s);
            content_=s.toString();
        }
        return content_;
    }

    /**
     * Replays every recorded item first, then each child recorder in creation order, wherever in
     * the stream it was requested. Each child gets its own sub-output from the target, built with
     * the child's URI and format, and is ended with endDocument. It is cleaned up in a finally
     * block, so cleanup runs even when replay fails.
     */
    public void writeTo (Output builder) throws IOException
    {
        for (Item item = firstItem_; item != null; item = item.next_)
            item.writeTo (builder);

        if (subRecorders_ != null)
        {
            int size = subRecorders_.size ();
            for (int i = 0; i < size; i += 1)
            {
                ResultTreeRecorder subRecorder = (ResultTreeRecorder)subRecorders_.elementAt (i);
                Output subBuilder = builder.getSubOutput (subRecorder.getUri (), subRecorder.outputFormat_);
                try
                {
                    subRecorder.writeTo (subBuilder);
                    subBuilder.endDocument ();
                }
                finally
                {
                    subBuilder.cleanup ();
                }
            }
        }
    }

    /**
     * Records the request instead of writing anywhere: the new child recorder collects the
     * secondary document's events, and writeTo replays them.
     */
    public Output getSubOutput (String uri, OutputFormat format)
    {
        ResultTreeRecorder subRecorder = new ResultTreeRecorder (format, uri);
        if (subRecorders_ == null)
            subRecorders_ = new Vector ();
        subRecorders_.addElement (subRecorder);
        return subRecorder;
    }

    public String getRootPath () { return null; }

    /**
     * Head and tail of the recorded list; both stay null until the first event.
     */
    private Item firstItem_;
    private Item lastItem_;
    private Vector subRecorders_;

    // Cached elements
    private String content_;
    private int textLength_;

}
