/*
 * Builds the text of an XSLT stylesheet that imports each xml-stylesheet processing instruction in
 * an input document whose type is text/xsl, application/xsl, text/xml or application/xml and whose
 * media, title and charset pass this builder's filters. getStylesheetString writes the
 * xsl:stylesheet wrapper and parses the input with an inner handler that appends one xsl:import
 * line per accepted instruction. The handler stops the parse at the first element start by
 * throwing a private exception, which getStylesheetString catches as the normal end.
 * getStylesheetSource wraps that text in a new XmlSource whose system id is the input's URI.
 */
package com.allezo.xml.xslt11.util;

import com.allezo.util.StringUtil;
import com.allezo.xml.XmlSource;
import com.allezo.xml.util.SaxUtil;
import com.allezo.xml.util.XmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Build a stylesheet for xml-stylesheet processing instructions
 * linking to xsl documents from an xml document
 */
public class AssocStylesheetBuilder
{
    /**
     * A null filter accepts any value of the matching pseudo-attribute; a non-null filter needs an
     * exact, case-sensitive match, so a title filter of "Main" rejects a PI with no title.
     */
    private String title_ = null;
    private String media_ = null;
    private String charset_ = null;
    
    public AssocStylesheetBuilder(String title, String media, String charset) {
        title_ = title;
        media_ = media;
        charset_ = charset;
    }
    
    /**
     * Return a stylesheet string for the xml input or null
     */
    public synchronized String getStylesheetString(XmlSource input)
    throws SAXException, IOException
    {
        // buffer stylesheet out
        final StringWriter sw = new StringWriter();
        final PrintWriter  out = new PrintWriter(sw);

        // print stylesheet declaration
        out.println("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">");
        out.println();

        // create sax reader
        final Handler handler = new Handler(out);
        // Reuses the input's attached parser when it is an XMLReader, otherwise creates a fresh
        // reader.
        final XMLReader xr = getXmlReader(input);
        xr.setContentHandler(handler);

        // parse input
        try
        {
            // Only instructions before the root element's start tag are seen, because the handler
            // aborts there; any other SAXException or IOException still reaches the caller.
            xr.parse(input.getInputSource());
        }
        catch (DocElementException bee) {} // finished parsing

        out.println();
        out.println("</xsl:stylesheet>");
        out.flush();

        // The count includes instructions rejected by the href, type or filter checks, so a
        // document whose only PI has media="print" under a "screen" filter yields a stylesheet
        // with no imports, not null.
        return (handler.getPiCount() > 0) ? sw.getBuffer().toString() : null;
    }

    private XMLReader getXmlReader(XmlSource input)
    throws SAXException
    {
        return (input.getParser() instanceof XMLReader) ?
            (XMLReader) input.getParser() : SaxUtil.createXmlReader();
    }

    /**
     * Return a temporary XmlSource for a stylesheet string or null.
     * The uri of the returned input is set to the uri of the original input.
     */
    public XmlSource getStylesheetSource(XmlSource input)
    throws SAXException, IOException
    {
        final String xsl = getStylesheetString(input);
        if (xsl == null) {
            return null;
        }
        // The system id is the original document's URI, so the returned source carries that
        // document's base URI.
        final InputSource is = new InputSource(input.getUri());
        is.setCharacterStream(new StringReader(xsl));
        return new XmlSource(is);
    }

    /**
     * SAX DefaultHandler implementation
     */
    private class Handler extends DefaultHandler
    {
        private PrintWriter out_;
        private int piCount_;

        public Handler(PrintWriter out) {
            out_ = out;
        }

        public void processingInstruction(String target, String data) {
            if ("xml-stylesheet".equals(target))
            {
                // Counted before any checks, which is why getPiCount can be positive while no
                // import was written.
                ++piCount_;
                final Hashtable pseudoAtts = XmlUtil.getPiPseudoAttributes(data);
                final String href  = (String)pseudoAtts.get("href");
                final String type  = (String)pseudoAtts.get("type");
                final String media = (String)pseudoAtts.get("media");
                final String title = (String)pseudoAtts.get("title");
                final String charset = (String)pseudoAtts.get("charset");

                // An instruction without href is skipped, as is one with a missing type or a type
                // such as text/css.
                if (href != null) {
                    if (type != null &&
                        (type.equals("text/xsl") ||
                         type.equals("application/xsl") ||
                         type.equals("text/xml") ||
                         type.equals("application/xml"))) {
                        if (((media_ == null) || media_.equals(media)) &&
                            ((title_ == null) || title_.equals(title)) &&
                            ((charset_ == null) || charset_.equals(charset))) {
                            out_.print("<xsl:import href=\"");
                            // The pseudo-attribute value keeps its references (an ampersand
                            // is written &amp; in the PI), so only quotes and '<' are escaped.
                            out_.print(StringUtil.replace(
                                StringUtil.replace(href, "<", "&lt;"), "\"", "&quot;"));
                            out_.println("\"/>");
                        }
                    }
                }
            }
        }

        public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
        {
            // Throwing here ends parsing at the root element so the document body is never read;
            // the distinct exception type lets getStylesheetString tell this stop apart from real
            // parse errors.
            throw new DocElementException();
        }

        public int getPiCount() {
            return piCount_;
        }
    }


    /**
     * Used only as the signal that the root element was reached; its message is empty and it never
     * leaves getStylesheetString.
     */
    private static class DocElementException extends SAXException
    {
        public DocElementException() {
            super("");
        }
    }

}
