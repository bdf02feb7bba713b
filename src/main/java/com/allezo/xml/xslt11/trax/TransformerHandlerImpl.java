package com.allezo.xml.xslt11.trax;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.model.build.ModelBuilderFactory;
import com.allezo.xml.model.parse.ParseTextBuffer;
import com.allezo.xml.model.parse.Sax2ParseHandler;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * Receives SAX events and transforms them according to a stylesheet.
 * This class buffers all SAX events in a model tree representation.
 * This tree is fed into the transformer in endDocument().
 */
class TransformerHandlerImpl extends Sax2ParseHandler implements TransformerHandler {
    
    /**
     * Constructs a TransformerHandlerImpl using the given Transformer.
     */
    public TransformerHandlerImpl(TransformerImpl transformer) { 
    	transformer_ = transformer;
    }
    
    /**
     * Receive notification of the beginning of a document.
     */
    public void startDocument() throws SAXException {

        // The locator's system id is used only if setSystemId was not called. It must be set
        // before baseUri_ is read below.
        if (systemId_ == null && locator_ != null && locator_.getSystemId() != null)
            setSystemId(locator_.getSystemId());

        XmlSource source = new XmlSource(baseUri_);
        try {
            modelBuilder_ = ModelBuilderFactory.getModelBuilder(source, null);
        }
        catch (XmlConfigException e) {
            throw TraxUtil.toSaxException(e);
        }
        // Unlike the templates handler, the node name pool comes from the transformer's own
        // transformation.
        nodeNamePool_ = transformer_.getTransformation().createNodeNamePool(); 
        text_ = new ParseTextBuffer();
        stripWhitespace_ = true;
        
        modelBuilder_.startBuild(baseUri_, nodeNamePool_, 0, null, false);
    }
    
    /**
     * Receive notification of the end of a document.
     */
    public void endDocument() throws SAXException {
        try {
            // setResult must be called before the document ends. Otherwise nothing is transformed.
            if (result_ == null)
                throw new SAXException("no result provided");
            
            // The whole input is buffered as a tree. No transformation happens before this point.
            RootNode root = modelBuilder_.endBuild();
            // systemId_ is passed as is and may be null, unlike the empty base URI used for
            // building.
            TraxModelXmlSource source = new TraxModelXmlSource(systemId_, root);
            
            try {
                transformer_.transform(source, result_);
            }
            catch (TransformerException e) {
                // Wrapped so that transformation errors fit the SAX endDocument signature.
                throw new SAXException(e);
            }
        }
        finally {
            // Runs even when the result is missing or the transformation fails.
            modelBuilder_.cleanup();
        }
    }
    
    /**
     * Set the systemID of the document.
     * @param systemId the system id, may be null
     */
    public void setSystemId(String systemId) {
        systemId_ = systemId;
        // A null system id maps to an empty base URI for the model builder.
        baseUri_ = (systemId == null) ? "" :  systemId;
    }
    
    /**
     * Get the systemID of the document.
     * @return the system id, may be null
     */
    public String getSystemId() {
        return systemId_;
    }
    
    /**
     * Get the Transformer associated with this handler,
     * which is needed in order to set parameters and output 
     * properties.
     */
    public Transformer getTransformer() {
        return transformer_;
    }
 
    /**
     * Sets the Result that receives the transformation output.
     *
     * @param result the Result instance
     */
    public void setResult(Result result) {
    	result_ = result;
    }
    
    

    
    
    private TransformerImpl transformer_;
    private Result result_;
    private String systemId_;
    /**
     * Starts empty so that startDocument works without a prior setSystemId.
     */
    private String baseUri_ = "";
}
