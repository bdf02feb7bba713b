/*
 * Adapts a SAX2 XMLReader to ParseHandler. The constructor requires namespace processing with
 * xmlns attributes left out of the attribute lists. It tries to turn off external entities and
 * external DTD loading, and registers this object as the content, DTD and lexical handler.
 * Namespace declarations arrive through startPrefixMapping, and element and attribute names arrive
 * already split into URI and local name, with the prefix recovered from the qualified name.
 * startDTD and endDTD toggle isInDTD_, so comments and processing instructions inside the DTD are
 * not added to the model.
 */
package com.allezo.xml.model.parse;

import com.allezo.xml.XmlSource;
import com.allezo.xml.name.QName;
import com.allezo.xml.util.SaxUtil;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public class Sax2ParseHandler extends SaxParseHandler implements ContentHandler,LexicalHandler
{

    protected Sax2ParseHandler() {}

    public Sax2ParseHandler(XMLReader reader) throws SAXException
    {
        xmlReader_ = reader;
        // These two features are required: setFeature throws if the reader rejects them, and the
        // constructor then fails.
        reader.setFeature("http://xml.org/sax/features/namespaces",true);
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes",false);
        // Optional features: a reader that does not support them still works, because the error is
        // swallowed.
        setOptionalFeature(reader,"http://xml.org/sax/features/external-general-entities",false);
        setOptionalFeature(reader,"http://xml.org/sax/features/external-parameter-entities",false);
        setOptionalFeature(reader,"http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        reader.setContentHandler(this);
        reader.setDTDHandler(this);
        // Registers for comment and DTD boundary events, which are needed for comments and
        // isInDTD_.
        SaxUtil.setProperty(reader,"http://xml.org/sax/properties/lexical-handler",this);
    }


    // --------------------------------------------------------------------
    // Overrides of ParseHandler.
    // --------------------------------------------------------------------

    public Object getParser()
    {
        return xmlReader_;
    }

    public void setValidating(boolean toValidate)
    {
        // Validation is switched through SaxUtil on the reader itself.
        SaxUtil.setValidating(xmlReader_,toValidate);
    }

    public boolean isValidating()
    {
        return SaxUtil.isValidating(xmlReader_);
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        try
        {
            // Errors are ignored and nothing is stored locally, so getEntityResolver reports
            // whatever the reader holds.
            xmlReader_.setEntityResolver(resolver);
        }
        catch (Exception x)
        {
        }
    }

    public EntityResolver getEntityResolver()
    {
        return xmlReader_.getEntityResolver();
    }

    protected void parse(XmlSource o) throws Exception
    {
        // Reset so that a previous run that stopped inside a DTD does not hide comments in this
        // one.
        isInDTD_ = false;
        xmlReader_.parse(getInputSource(o));
    }


    // --------------------------------------------------------------------
    // SAX2 callback methods.
    // --------------------------------------------------------------------

    public void startPrefixMapping(String prefix,String uri)
    {
        // SAX2 delivers prefix mappings before the matching startElement, so the builder knows
        // them before that element is added.
        modelBuilder_.addNamespaceMapping(prefix,uri);
    }

    public void endPrefixMapping(String prefix)
    {
    }

    /**
     * Starts an element, which will then have attributes added to this.
     **/
    public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException
    {
        flushTextNode();

        String prefix = extractPrefix(uri,qName);
        elementInfo_.setName(getNodeName(uri,localName,prefix));

        int attrCount = attributes.getLength();
        if (attrCount > 0)
        {
            elementInfo_.ensureAttrCapacity(attrCount);
            for (int i=0; i<attrCount; i++)
            {
                String nsUri = attributes.getURI(i);
                String attLocalName = attributes.getLocalName(i);
                String attQName = attributes.getQName(i);
                // An unprefixed attribute usually has URI "", so extractPrefix returns "" and
                // getNodeName then turns both the URI and the prefix into null.
                String attPrefix = extractPrefix(nsUri,attQName);

                QName attName = getNodeName(nsUri,attLocalName,attPrefix);

                elementInfo_.addAttribute(attName,attributes.getValue(i),attributes.getType(i));
            }
        }

        modelBuilder_.startElement(elementInfo_);
        // Popped again in endElement.
        pushStripWhitespace(elementInfo_.stripSpace);
    }

    public void endElement(String uri,String localName,String qName) throws SAXException
    {
        // Text is flushed before the pop so it is judged by this element's strip setting.
        flushTextNode();
        popPreserveWhitespace();
        modelBuilder_.endElement();
    }

    public void skippedEntity(String name)
    {
    }

    public void processingInstruction(String target,String pidata) throws SAXException
    {
        // Processing instructions inside the DTD are dropped.
        if (!isInDTD_)
        {
            flushTextNode();
            modelBuilder_.addProcessingInstruction(target,pidata);
        }
    }


    //-----------------------------------------------------------------------
    // Lexical handler methods.
    //-----------------------------------------------------------------------

    public void startDTD(String name,String publicId,String systemId)
    {
        isInDTD_ = true;
    }

    public void endDTD() throws SAXException
    {
        isInDTD_ = false;
    }

    public void startEntity(String name)
    {
    }

    public void endEntity(String name)
    {
    }

    public void startCDATA()
    {
    }

    public void endCDATA()
    {
    }

    public void comment(char[] chars,int offset,int count) throws SAXException
    {
        if (!isInDTD_)
        {
            // Pending text is flushed first so the comment keeps its place in document order.
            flushTextNode();
            modelBuilder_.addComment(new String(chars,offset,count));
        }
    }


    // --------------------------------------------------------------------
    // Internal methods.
    // --------------------------------------------------------------------

    private static void setOptionalFeature(XMLReader reader,String name,boolean value)
    {
        try
        {
            reader.setFeature(name,value);
        }
        catch (SAXException x)
        {
        }
    }

    private String extractPrefix(String nsUri,String qname)
    {
        // A null URI gives a null prefix; otherwise the result is the part before the first colon,
        // or "" if there is none, so "x:a" gives "x".
        if (nsUri == null) return null;
        int colon = qname.indexOf(':');
        return (colon == -1) ? "" : qname.substring(0,colon);
    }


    private XMLReader xmlReader_;

    // True while we're inside a DTD.
    private boolean isInDTD_;
}
