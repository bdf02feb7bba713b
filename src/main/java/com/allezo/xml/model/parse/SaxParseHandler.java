/*
 * Base shared by both SAX handlers. It builds the InputSource from an XmlSource, letting the
 * entity resolver substitute one when the source only names an id. It collects character data into
 * the shared text buffer, records unparsed entities that have a system id with the builder, and
 * keeps the SAX Locator so getLineNumber can report positions.
 */
package com.allezo.xml.model.parse;

import com.allezo.xml.XmlSource;

import java.io.IOException;

import org.xml.sax.DTDHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public abstract class SaxParseHandler extends ParseHandler implements DTDHandler
{

    // Returns the input source to parse.
    protected InputSource getInputSource(com.allezo.xml.XmlSource o) throws IOException, SAXException
    {
        InputSource source = o.getInputSource();

        // Where the source is the system id, perform resolution if possible.
        if (source.getByteStream() == null && source.getCharacterStream() == null && getEntityResolver() != null)
        {
            InputSource alt = getEntityResolver().resolveEntity(source.getPublicId(),source.getSystemId());
            if (alt != null)
            {
                source = alt;
            }
        }

        return source;
    }


    // --------------------------------------------------------------------
    // ContentHandler and DTDHandler interfaces.
    // --------------------------------------------------------------------

    public void setDocumentLocator(Locator locator)
    {
        locator_ = locator;
    }

    public void startDocument() throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
    }

    public void characters(char[] chars,int offset,int count)
    {
        // Character data is tested so that any non-whitespace clears the buffer's whitespace flag.
        text_.appendTested(chars,offset,count);
    }

    public void ignorableWhitespace(char[] chars,int offset,int count)
    {
        // Ignorable whitespace is appended untested, so it never clears the flag.
        text_.append(chars,offset,count);
    }

    public void notationDecl(String name,String publicId,String systemId)
    {
    }

    public void unparsedEntityDecl(String name,String publicId,String systemId,String notationName) throws SAXException
    {
        // Entities without a system id are not recorded.
        if (systemId != null)
            modelBuilder_.addUnparsedEntity(name,systemId);
    }


    // --------------------------------------------------------------------
    // Basic utilities.
    // --------------------------------------------------------------------

    public int getLineNumber()
    {
        // Returns -1 until the parser supplies a locator.
        return (locator_ == null) ? -1 : locator_.getLineNumber();
    }


    protected Locator locator_;
}
