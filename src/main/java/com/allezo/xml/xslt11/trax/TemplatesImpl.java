package com.allezo.xml.xslt11.trax;

import com.allezo.xml.xslt11.Stylesheet;

import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Represents a compiled stylesheet. 
 * Each Transformer created from it works on a copy of the Stylesheet.
 */
class TemplatesImpl implements Templates {

    /**
     * Constructs a TemplatesImpl based on a Stylesheet.
     */
    public TemplatesImpl(Stylesheet stylesheet) {
        stylesheet_ = stylesheet;
    }

    /**
     * Constructs a new TraX Transformer object based on a copy of the
     * stylesheet in this TemplatesImpl.
     */
    public Transformer newTransformer() throws TransformerConfigurationException {
        try {
            // Each transformer gets its own new Stylesheet built from the compiled one, so
            // transformers made here never share that object.
            return new TransformerImpl(new Stylesheet(stylesheet_));
        }
        catch (Exception e) {
            // Any failure while building the transformer is reported as a
            // TransformerConfigurationException.
            throw new TransformerConfigurationException(e);
        }
    }

    /**
     * Output properties are not provided; always returns null.
     */
    public Properties getOutputProperties() {
        return null;
    }


    private Stylesheet stylesheet_;
}
