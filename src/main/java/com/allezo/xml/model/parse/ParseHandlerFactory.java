/*
 * Chooses an underlying SAX parser and wraps it in the matching ParseHandler subclass.
 * createDefaultParser reads a system property naming a parser class. When the property is unset,
 * it builds a SAX2 reader through SaxUtil and records that reader's class name in the property, so
 * later calls create the same class reflectively. createHandler dispatches on the object's type:
 * an XMLReader gets a Sax2ParseHandler, a SAX1 Parser gets a Sax1ParseHandler, and null falls back
 * to the default parser.
 */
package com.allezo.xml.model.parse;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.util.SaxUtil;

import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

// This class hides the differences between parsing definitions for SAX1, SAX2, and other API's.
public abstract class ParseHandlerFactory
{

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    // Creates the parser named by the system property, or a default SAX2 reader.
    public static Object createDefaultParser() throws XmlConfigException
    {
        String type = System.getProperty(PROPERTY_NAME);
        if (type == null)
        {
            try
            {
                Object parser = SaxUtil.createXmlReader();
                // Storing the class name means later calls take the reflective branch and create
                // the same reader class.
                System.setProperty(PROPERTY_NAME,parser.getClass().getName());
                return parser;
            }
            catch (SAXException x)
            {
                throw new XmlConfigException(x);
            }
        }
        else
        {
            try
            {
                // The named class needs a public no-argument constructor; any failure, such as a
                // missing class, is wrapped in XmlConfigException.
                return Class.forName(type).newInstance();
            }
            catch (Exception x)
            {
                throw new XmlConfigException("cannot create parser '" + type + "'",x);
            }
        }
    }

    public static ParseHandler createDefaultHandler() throws XmlConfigException
    {
        return createHandler(createDefaultParser());
    }

    public static ParseHandler createHandler(Object defaultParser) throws XmlConfigException
    {
        try
        {
            if (defaultParser == null)
            {
                return createDefaultHandler();
            }
            else if (defaultParser instanceof org.xml.sax.XMLReader)
            {
                // XMLReader is tested before Parser, so an object implementing both gets the SAX2
                // handler.
                return new Sax2ParseHandler((org.xml.sax.XMLReader)defaultParser);
            }
            else if (defaultParser instanceof Parser)
            {
                return new Sax1ParseHandler((org.xml.sax.Parser)defaultParser);
            }
        }
        catch (SAXException x)
        {
            throw new XmlConfigException(x);
        }
        // Reached for a non-null object that is neither an XMLReader nor a Parser.
        throw new IllegalArgumentException("don't know how to use parser: " + defaultParser.getClass().getName());
    }


    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public static final String PROPERTY_NAME = "com.allezo.xml.xpath10.model.parser";

    private static Class jdParserClass_;
    static
    {
        // If the class lookup fails in any way, the field is left null instead of failing class
        // initialisation.
        try
        {
            jdParserClass_ = Class.forName("com.allezo.xml.rax.parser.XmlParser");
        }
        catch (Exception x)
        {
            jdParserClass_ = null;
        }
    }

}
