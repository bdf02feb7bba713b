/*
 * Adapts SAX parse events into Output calls, so a parser set up by initXmlReader writes straight
 * into an Output. Prefix mappings reported before each startElement are pushed onto a
 * NamespaceDecl chain and popped one per endPrefixMapping. The current chain is passed with each
 * started element. startDocument must come first, since it initialises that chain, and endDocument
 * ends the Output. Comments and processing instructions between startDTD and endDTD are dropped,
 * and each IOException from the Output is rethrown wrapped in a SAXException to fit the SAX method
 * signatures.
 */
package com.allezo.xml.output.pipe;

import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.output.Output;
import com.allezo.xml.util.DomUtil;
import com.allezo.xml.util.SaxUtil;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public class Sax2OutputPipe implements ContentHandler, LexicalHandler
{
    private Output output_;
    /**
     * Null until startDocument runs, and startPrefixMapping dereferences it, so startDocument must
     * precede any mapping.
     */
    private NamespaceDecl namespaceContext_;
    private boolean isInCDataSection_;
    /**
     * True between startDTD and endDTD. Those events arrive through the lexical handler registered
     * in initXmlReader.
     */
    private boolean isInDTD_;

    //----------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------

    public Sax2OutputPipe(Output output)
    {
        output_ = output;
    }

    /**
     * Makes this pipe the content and lexical handler of the reader.
     */
    public void initXmlReader(XMLReader reader)
    {
        reader.setContentHandler(this);
        // The lexical handler is registered as a reader property, which is how SAX delivers
        // comments, CDATA bounds and DTD bounds.
        SaxUtil.setProperty(reader, SaxUtil.PROPERTY_LEXHANDLER, this);
    }

    //----------------------------------------------------------------
    // SAX ContentHandler methods
    //----------------------------------------------------------------

    public void setDocumentLocator(Locator locator)
    {
    }

    public void startDocument()
        throws SAXException
    {
        namespaceContext_ = NamespaceDecl.XML_NAMESPACE_DECL;
        isInDTD_ = false;
    }

    public void endDocument()
        throws SAXException
    {
        try {
            output_.endDocument();
        }
        catch (IOException e) {
            handleIOException(e);
        }
    }

    public void startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
        // Each mapping is added as the new head of the chain.
        namespaceContext_ = namespaceContext_.add(prefix, uri);
    }

    public void endPrefixMapping(String prefix)
        throws SAXException
    {
        if (namespaceContext_ != null) {
            // The head is removed whichever prefix is named, so each end mapping undoes exactly
            // one start mapping.
            namespaceContext_ = namespaceContext_.next();
        }
    }

    public void startElement(String namespaceUri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        // SAX reports "no namespace" as an empty string. It is turned into null so that the output
        // and the CDATA lookup see one form.
        if (namespaceUri != null && namespaceUri.length() == 0) {
            namespaceUri = null;
        }

        try {
            output_.startElement(
                namespaceUri,
                qName,
                namespaceContext_,
                output_.getOutputFormat().isCDataSectionElement(
                    namespaceUri,
                    localName
                )
            );

            // add other attributes
            int count = atts.getLength();
            for (int i = 0; i < count; i++) {
                String name = atts.getQName(i);

                // xmlns attributes are skipped because those declarations already reach the output
                // through the namespace chain.
                if (!DomUtil.isNamespaceNode(name)) {
                    String uri = atts.getURI(i);
                    if (uri != null && uri.length() == 0) {
                        uri = null;
                    }
                    // The prefix is null for an attribute in no namespace and empty for a
                    // namespaced attribute without a colon. Otherwise it is the part before the
                    // colon; for example, 'x:id' gives 'x'.
                    String prefix = null;

                    if (uri != null) {
                        int colon = name.indexOf(':');
                        prefix = (colon == -1 ? "" : name.substring(0, colon));
                    }

                    output_.addAttribute(name, prefix, uri, atts.getValue(i));
                }
            }
        }
        catch (IOException e) {
            handleIOException(e);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {

        try {
            output_.endElement();
        }
        catch (IOException e) {
            handleIOException(e);
        }
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        try {
            output_.addText(new String(ch, start, length));
        }
        catch (IOException e) {
            handleIOException(e);
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
        // Ignorable whitespace is written as ordinary text.
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data)
        throws SAXException
    {
        // Processing instructions inside the DTD are not document content and are dropped.
        if (!isInDTD_) {
            try {
                output_.addProcessingInstruction(target, data);
            }
            catch (IOException e) {
                handleIOException(e);
            }
        }
    }

    public void skippedEntity(String name)
        throws SAXException
    {
    }

    //
    // SAX LexicalHandler interface methods
    //

    public void startDTD(String name, String publicId, String systemId)
        throws SAXException
    {
        isInDTD_ = true;
    }

    public void endDTD()
        throws SAXException
    {
        isInDTD_ = false;
    }

    public void startEntity(String name)
        throws SAXException
    {
    }

    public void endEntity(String name)
        throws SAXException
    {
    }

    public void startCDATA()
        throws SAXException
    {
        isInCDataSection_ = true;
    }

    public void endCDATA()
        throws SAXException
    {
        isInCDataSection_ = false;
    }

    public void comment(char[] ch, int start, int length)
        throws SAXException
    {
        // Comments inside the DTD are dropped, like processing instructions.
        if (!isInDTD_) {
            try {
                output_.addComment(new String(ch, start, length));
            }
            catch (IOException e) {
                handleIOException(e);
            }
        }
    }

    //----------------------------------------------------------------
    // Internal methods
    //----------------------------------------------------------------

    private void handleIOException(IOException e)
        throws SAXException
    {
        // The IOException becomes the SAXException's wrapped exception, so it stays reachable from
        // whatever catches the parser's error.
        throw new SAXException(e);
    }
}
