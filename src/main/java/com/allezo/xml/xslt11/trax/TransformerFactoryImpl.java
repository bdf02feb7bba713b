package com.allezo.xml.xslt11.trax;

import com.allezo.xml.XmlSource;
import com.allezo.xml.util.UriResolver;
import com.allezo.xml.xslt11.IdentityTransformation;
import com.allezo.xml.xslt11.Stylesheet;
import com.allezo.xml.xslt11.parser.StylesheetParser;
import com.allezo.xml.xslt11.util.AssocStylesheetBuilder;

import java.io.StringReader;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.XMLFilter;

/**
 *
 * A TransformerFactory creates stylesheet compilers and executers.
 * Transformers, Templates objects, TemplatesHandlers and
 * TransformerHandlers can be created.<br>
 *
 * Example:
 * <pre>
 * TransformerFactory transFactory = TransformerFactory.newInstance();<br>
 * Transformer trans = transFactory.newTransformer(new StreamSource("mystyle.xsl"))
 * trans.transform(new StreamSource("input.xml", new StreamResult("output.txt"))
 * </pre>
 */
public class TransformerFactoryImpl extends SAXTransformerFactory {
    

    public Transformer newTransformer(Source xslSource) throws TransformerConfigurationException {
        // This compiles the stylesheet on every call. Keep the result of newTemplates to avoid
        // recompiling.
        return newTemplates(xslSource).newTransformer();
    }
    
    public Transformer newTransformer() throws TransformerConfigurationException {
        try {
        	IdentityTransformation identity = new IdentityTransformation();
        	// The resolver current at this call is passed on. Later setURIResolver calls do not
        	// reach this transformer.
        	identity.setUriResolver(uriResolver_);
            return new TransformerImpl(identity);
        }
        catch (Exception e) {
            throw getException(e);
        }
    }

    /**
     * Process the Source into a Templates object, which is a
     * a compiled representation of the source.
     */
    public Templates newTemplates(Source xslSource) throws TransformerConfigurationException {
        try {
            // TraxUtil converts the TrAX Source to an XmlSource. Any failure is wrapped by
            // getException.
            return newTemplates(TraxUtil.getXmlSource(xslSource));
        }
        catch (Exception e) {
            throw getException(e);
        }
    }
    
    public Templates newTemplates(XmlSource xslSource) 
        throws TransformerConfigurationException {

        try {
            StylesheetParser parser = new StylesheetParser();
            // The resolver is given to the parser for URIs met while parsing, and to the
            // stylesheet for later use.
            parser.setUriResolver(uriResolver_);
            
            Stylesheet stylesheet = parser.parseStylesheet(xslSource);
            stylesheet.setUriResolver(uriResolver_);
            
            return new TemplatesImpl(stylesheet);
        }
        catch (Exception e) {
            throw getException(e);
        }
    }

    /**
     * Get the stylesheet specification(s) associated via the
     * xml-stylesheet processing instruction that match the given criteria.
     */
    public Source getAssociatedStylesheet(Source xmlSource, String media, String title,
                                          String charset) throws TransformerConfigurationException {
        try {
            XmlSource xslSource = TraxUtil.getXmlSource(xmlSource);
            
            AssocStylesheetBuilder builder = new AssocStylesheetBuilder(title, media, charset);
            
            String stylesheet = builder.getStylesheetString(xslSource);
            
            // The returned source keeps the XML document's system id as its base. Its content is
            // read from the generated stylesheet string.
            StreamSource source = new StreamSource(xmlSource.getSystemId());
            source.setReader(new StringReader(stylesheet));
            
            return source;
        }
        catch (Exception e) {
            throw getException(e);
        }
    }

    /**
     * Set an object that will be used to resolve URIs used in
     * xsl:import, etc.
     */
    public void setURIResolver(URIResolver traxUriResolver) {
        // Both forms are kept: the TrAX resolver for getURIResolver, and its converted form for
        // parsing and transforming.
        traxUriResolver_ = traxUriResolver;
        uriResolver_ = TraxUtil.getUriResolver(traxUriResolver);
    }

    /**
     * Get the object that will be used to resolve URIs used in
     * xsl:import, etc.
     */
    public URIResolver getURIResolver() {
        return traxUriResolver_;
    }

	public boolean getFeature(String name) {
	  // Only these TrAX features are reported as supported. Any other name, including null, gives
	  // false.
	  if (StreamSource.FEATURE.equals(name)) {
	  	return true;
	  	}
	  if (StreamResult.FEATURE.equals(name)) {
	  	return true;
	  	}
	  if (DOMSource.FEATURE.equals(name)) {
	  	return true;
	  	}
	  if (DOMResult.FEATURE.equals(name)) {
	  	return true;
	  	}
	  if (SAXSource.FEATURE.equals(name)) {
	  	return true;
	  	}
	  if (SAXResult.FEATURE.equals(name)) {
	  	return true;
	  	}
	  if (SAXTransformerFactory.FEATURE.equals(name)) {
	  	return true;
	  	}

	  return false;
	  }

    public void setFeature(String name, boolean value) throws TransformerConfigurationException {
    }

    /**
     * No attributes are supported; an IllegalArgumentException is always thrown.
     * @throws IllegalArgumentException when no attribute with attribute name name is known
     */
    public void setAttribute(String name, Object value)
        throws IllegalArgumentException {
        throw new IllegalArgumentException("unknown attribute " + name);
    }

    public Object getAttribute(String name)
        throws IllegalArgumentException {
        throw new IllegalArgumentException("unknown attribute " + name);
    }

    /**
     * Set the error event listener for the TransformerFactory.
     */
    public void setErrorListener(ErrorListener listener) throws IllegalArgumentException {
        errorListener_ = listener;
    }

    /**
    * Get the error event handler in effect for the TransformerFactory.
    * If no error handler was in effect, this returns token "null".
    */
    public ErrorListener getErrorListener() {
        return errorListener_;
    }

    /**
     * Create a new TraX TemplatesHandler to handle input specified via SAX events.
     */
    public TemplatesHandler newTemplatesHandler() {

        // The handler compiles through this factory in endDocument, so it uses the resolver set at
        // that time.
        return new TemplatesHandlerImpl(this);
    }

    /**
     * Create a new TraX TransformerHandler that can be fed with SAX events
     * and applies an identity transform.
     */
    public TransformerHandler newTransformerHandler() throws TransformerConfigurationException {
        // Identity transform: the SAX input is copied to the result without a stylesheet.
        return newTransformerHandler(newTransformer());
    }
    
    /**
     * Create a new TraX TransformerHandler that can be fed with SAX events.
     * The stylesheet passed in is used for the transformation.
     */
    public TransformerHandler newTransformerHandler(Source xslSource)
        throws TransformerConfigurationException {

        return newTransformerHandler(newTransformer(xslSource));
    }

    /**
     * Create a new TraX TransformerHandler that can be fed with SAX events.
     * The Templates object passed in is used for the transformation.
     */
    public TransformerHandler newTransformerHandler(Templates templates)
        throws TransformerConfigurationException {

        return newTransformerHandler(templates.newTransformer());
    }
    
    private TransformerHandler newTransformerHandler(Transformer transformer) 
            throws TransformerConfigurationException {
            
        // The cast requires a TransformerImpl. Templates from another implementation cause a
        // ClassCastException here.
        return new TransformerHandlerImpl((TransformerImpl)transformer);
    }

    /**
     * XML filters are not supported; always returns null.
     */
    public XMLFilter newXMLFilter(Source src) {
        return null;
    }
    
    /**
     * XML filters are not supported; always returns null.
     */
    public XMLFilter newXMLFilter(Templates templates) {
        return null;
    }

    private TransformerConfigurationException getException(Exception e) {
        // Configuration exceptions pass through unchanged instead of being wrapped a second time.
        if (e instanceof TransformerConfigurationException)
            return (TransformerConfigurationException) e;
        else
            return new TransformerConfigurationException(e);
    }





    private ErrorListener errorListener_;
    /**
     * getURIResolver returns DefaultUriResolver.INSTANCE until setURIResolver is called.
     */
    private URIResolver traxUriResolver_ = DefaultUriResolver.INSTANCE;
    private UriResolver uriResolver_;
}
