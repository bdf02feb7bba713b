/*
 * Builds a compiled stylesheet from SAX events. startDocument sets up the inherited model builder,
 * name pool and text buffer, so it must run before endDocument. endDocument hands the finished
 * tree to the factory's newTemplates. getTemplates stays null until endDocument succeeds, and each
 * startDocument resets it. The system id, whether set explicitly or taken from the locator,
 * becomes the base URI; otherwise the base is empty.
 */
package com.allezo.xml.xslt11.trax;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.model.build.ModelBuilderFactory;
import com.allezo.xml.model.parse.ParseTextBuffer;
import com.allezo.xml.model.parse.Sax2ParseHandler;
import com.allezo.xml.xslt11.parser.StylesheetParser;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TemplatesHandler;

import org.xml.sax.SAXException;

/**
 * The TemplatesHandler creates Templates objects when the handler
 * is fed with streaming SAX events. Once the SAX stream has ended,
 * the Templates object is available via {@link #getTemplates()}.
 */
class TemplatesHandlerImpl extends Sax2ParseHandler implements TemplatesHandler {
    
    /**
     * Constructs a TemplatesHandlerImpl using the given TransformerFactory.
     */
    public TemplatesHandlerImpl(TransformerFactoryImpl factory) { 
    	factory_ = factory;
        baseUri_ = "";
    }

    
    public void startDocument() throws SAXException {

    	// The locator's system id is used only when none was set explicitly, so a setSystemId call
    	// before parsing wins; setSystemId also updates baseUri_.
    	if (systemId_ == null && locator_ != null && locator_.getSystemId() != null)
    		setSystemId(locator_.getSystemId());

        // Cleared so that, when this handler is reused, a failed build never exposes the previous
        // document's Templates.
        templates_ = null;
        
        XmlSource source = new XmlSource(baseUri_);
        try {
            modelBuilder_ = ModelBuilderFactory.getModelBuilder(source, null);
        }
        catch (XmlConfigException e) {
            throw TraxUtil.toSaxException(e);
        }
        nodeNamePool_ = StylesheetParser.createNodeNamePool();
        text_ = new ParseTextBuffer();
        stripWhitespace_ = true;

        modelBuilder_.startBuild(baseUri_, nodeNamePool_, 0, this, false);
    }
    
    public void endDocument() throws SAXException {
        try {
            XmlSource xslSource = new XmlSource(baseUri_);
            // The finished tree is attached as the source's data, with baseUri_ as its URI.
            xslSource.setData(modelBuilder_.endBuild());

            // A configuration failure is wrapped in SAXException because endDocument may only
            // throw that; templates_ then remains null.
            templates_ = factory_.newTemplates(xslSource);
        }
        catch (TransformerConfigurationException e) {
            throw new SAXException(e);
        }
        finally {
            // Runs whether or not compilation succeeded.
            modelBuilder_.cleanup();
        }
    }
    
    public void setSystemId(String systemId) {
        systemId_ = systemId;
        // A null system id gives an empty base URI, the same as the constructor default.
        baseUri_ = (systemId == null) ? "" :  systemId;
    }
    
    public String getSystemId() {
        return systemId_;
    }
    
    public Templates getTemplates() {
        return templates_;
    }

    
    
    private String baseUri_;
    private String systemId_;
    private Templates templates_;
    private TransformerFactoryImpl factory_;
}
