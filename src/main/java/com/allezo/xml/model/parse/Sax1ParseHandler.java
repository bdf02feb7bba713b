/*
 * Adapts a SAX1 Parser to ParseHandler by registering itself as the parser's document and DTD
 * handler. SAX1 reports raw qualified names and passes xmlns attributes as ordinary attributes, so
 * startElement finds the namespace declarations itself. It registers them with the builder before
 * resolving the element and attribute names through getNodeName(String, boolean). Validation is
 * not offered: setValidating does nothing and isValidating returns false. The entity resolver is
 * kept in a field as well as handed to the parser, and that field is what getEntityResolver
 * returns.
 */
package com.allezo.xml.model.parse;

import com.allezo.xml.XmlSource;
import com.allezo.xml.name.QName;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class Sax1ParseHandler extends SaxParseHandler implements DocumentHandler
{

    protected Sax1ParseHandler() {}

    public Sax1ParseHandler(Parser parser) throws SAXException
    {
        parser_ = parser;
        // Registers this handler for document and DTD events on the wrapped parser.
        parser_.setDocumentHandler(this);
        parser_.setDTDHandler(this);
    }


    // --------------------------------------------------------------------
    // Overrides of ParseHandler.
    // --------------------------------------------------------------------

    public Object getParser()
    {
        return parser_;
    }

    public void setValidating(boolean toValidate)
    {
    }

    public boolean isValidating()
    {
        return false;
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        try
        {
            // Errors from the parser are ignored, but the resolver is still stored, so
            // getInputSource will use it.
            parser_.setEntityResolver(resolver);
        }
        catch (Exception x)
        {
        }
        resolver_ = resolver;
    }

    public EntityResolver getEntityResolver()
    {
        return resolver_;
    }

    protected void parse(XmlSource o) throws Exception
    {
        InputSource source = getInputSource(o);

        // where byte/char stream is not specified, use file: for system id.
        if (source.getByteStream() == null && source.getCharacterStream() == null)
        {
            String systemId = source.getSystemId();
            if (systemId != null)
            {
                // A bare path gets a file: scheme, so "docs/a.xml" becomes "file:docs/a.xml"; ids
                // that contain "://" or already start with "file:" are left unchanged.
                if (systemId.indexOf("://") == -1 && !systemId.startsWith("file:"))
                {
                    source.setSystemId("file:" + systemId);
                }
            }
        }

        parser_.parse(source);
    }


    // --------------------------------------------------------------------
    // Event handler stuff.
    // --------------------------------------------------------------------

    public void startElement(String name,org.xml.sax.AttributeList attributes) throws SAXException
    {
        flushTextNode();

        int attrCount = attributes.getLength();
        int permanentAttrCount = 0;

        // Figure out if this element declares any namespaces, and if so
        // add them to the model.
        if (attrCount > 0)
        {
            // In the first pass, declarations go to the builder before any name is resolved, so
            // the element's own name and attributes can use prefixes declared on that element; a
            // non-null attrValues[i] marks a declaration for the second pass to skip.
            elementInfo_.ensureAttrCapacity(attrCount);
            for (int i=0; i<attrCount; i++)
            {
                elementInfo_.attrValues[i] = null;
                String attrName = attributes.getName(i);
                if (attrName.startsWith("xmlns"))
                {
                    String nsUri = attributes.getValue(i);
                    // An attribute named exactly "xmlns" declares the default namespace.
                    if (attrName.length() == 5)
                    {
                        // No prefix.
                        modelBuilder_.addNamespaceMapping("",nsUri);
                        elementInfo_.attrValues[i] = nsUri;
                        continue;
                    }
                    else if (attrName.charAt(5) == ':')
                    {
                        modelBuilder_.addNamespaceMapping(attrName.substring(6),nsUri);
                        elementInfo_.attrValues[i] = nsUri;
                        continue;
                    }
                }
                ++permanentAttrCount;
            }
        }

        elementInfo_.setName(getNodeName(name,true));

        if (permanentAttrCount > 0)
        {
            // The second pass adds each non-declaration attribute and stops once
            // elementInfo_.attrCount reaches permanentAttrCount.
            for (int i=0; elementInfo_.attrCount < permanentAttrCount; i++)
            {
                if (elementInfo_.attrValues[i] == null)
                {
                    // Not a namespace declaration.
                    QName attName = getNodeName(attributes.getName(i),false);
                    elementInfo_.addAttribute(attName,attributes.getValue(i),attributes.getType(i));
                }
            }
        }

        modelBuilder_.startElement(elementInfo_);
        // The element's stripSpace setting governs its content until endElement pops it.
        pushStripWhitespace(elementInfo_.stripSpace);
    }

    public void endElement(String name) throws SAXException
    {
        // Text is flushed before the pop so that pending text inside the element is judged by the
        // element's own strip setting.
        flushTextNode();
        popPreserveWhitespace();
        modelBuilder_.endElement();
    }

    public void processingInstruction(String target,String pidata) throws SAXException
    {
        // A null target is sent to addComment instead of being added as a processing instruction.
        if (target == null)
        {
            flushTextNode();
            modelBuilder_.addComment(pidata);
        }
        else
        {
            flushTextNode();
            modelBuilder_.addProcessingInstruction(target,pidata);
        }
    }


    // --------------------------------------------------------------------
    // Fields.
    // --------------------------------------------------------------------

    private Parser parser_;
    /**
     * Local copy of the resolver, because getEntityResolver reads it from here.
     */
    private EntityResolver resolver_;
}
