package com.allezo.xml.model;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.model.build.ModelBuilder;
import com.allezo.xml.model.build.ModelBuilderFactory;
import com.allezo.xml.model.parse.ParseHandler;
import com.allezo.xml.model.parse.ParseHandlerFactory;
import com.allezo.xml.name.QNamePool;

import java.io.IOException;

/**
 * Constructs RootNode objects from a given XmlSource.
 * 
 */
public class ModelFactory
{
	/**
	 * Holds an id for the next document.
	 */
	private int nextDocumentId_;

	/**
	 * If set to true, line numbers are collected while parsing.
	 */
	private boolean collectLineNumbers_;

    /**
     * The handler that parses the XML sources.
     */
    private ParseHandler parseHandler_;

    /** The target builder to use. */
    private ModelBuilder modelBuilder_;

    /** If true, do not change the model builder in {@code createModel}.*/
    private boolean isExternalModelBuilder_;
    
	/**
	 * Constructs a new {@code ModelFactory}.
	 */
	public ModelFactory() throws XmlConfigException
	{
        this(ParseHandlerFactory.createDefaultHandler());
	}

	public ModelFactory(ParseHandler parseHandler)
	{
        if (parseHandler == null) {
            throw new IllegalArgumentException("parse handler is null");
        }
        parseHandler_ = parseHandler;
	}

    public synchronized void setParser(Object parser) throws XmlConfigException
    {
        if (parser == null) {
            throw new IllegalArgumentException("parser is null");
        }
        // A different parser instance gets a new handler that keeps the old validating flag and
        // entity resolver. Passing the same instance changes nothing.
        if (parseHandler_.getParser() != parser) {
            ParseHandler oldHandler = parseHandler_;
            parseHandler_ = ParseHandlerFactory.createHandler(parser);
            parseHandler_.setValidating(oldHandler.isValidating());
            parseHandler_.setEntityResolver(oldHandler.getEntityResolver());
        }
    }

    public ParseHandler getParseHandler()
    {
        return parseHandler_;
    }

    public void setModelBuilder(ModelBuilder modelBuilder)
    {
    	modelBuilder_ = modelBuilder;
        // Null reverts to picking a builder for each source in readInternal.
        isExternalModelBuilder_ = (modelBuilder != null);
    }

    public void setNextDocumentId(int id)
    {
    	nextDocumentId_ = id;
    }

	public void collectLineNumbers(boolean mode)
	{
		collectLineNumbers_ = mode;
	}

    /**
     * Reads a model in XML notation from an {@code XmlSource}.
     *
     * @param source   the source of the XML document to parse
     * @return the root node of the model, or of the fragment named in the source URI
     */
    public RootNode createModel(XmlSource source) throws IOException, XmlConfigException
    {
        return createModel(source, null);    
    }

    /**
     * Reads a model in XML notation from an {@code XmlSource}
     * using the given name pool.
     *
     * @param source   the source of the XML document to parse
     * @param nodeNamePool the name pool to use; a new one is created if null
     * @return the root node of the model, or of the fragment named in the source URI
     */
    public RootNode createModel(XmlSource source, QNamePool nodeNamePool) throws
        IOException, XmlConfigException
    {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        try {
            RootNode root = readInternal(source, nodeNamePool);
    
            // Find the model corresponding to the fragment id in "source uri".
            String baseUri = source.getUri();
            // Text after the first '#' names a fragment, e.g. "doc.xml#part" gives "part". An
            // unknown fragment ends in XmlParseException.
            int hashPos = baseUri.indexOf('#');
            if (hashPos != -1) {
                String fragmentId = baseUri.substring(hashPos + 1);
                root = root.getFragment(fragmentId);
                if (root == null) {
                    throw new XmlParseException(
                            "cannot resolve fragment id '" + fragmentId + "' in '" + baseUri + "'");
                }
            }
            return root;
        }
        finally {
            // The source is cleaned up whether parsing succeeds or fails.
            source.cleanup();
        }
    }

    /**
     * Synchronized because modelBuilder_ and nextDocumentId_ are shared between calls.
     */
    private synchronized RootNode readInternal(
            XmlSource source, QNamePool nodeNamePool) throws IOException, XmlConfigException {
        if (nodeNamePool == null) {
            nodeNamePool = new QNamePool();
        }
    	if (! isExternalModelBuilder_) {
    	    modelBuilder_ = ModelBuilderFactory.getModelBuilder(source, modelBuilder_);
    	}
        try {
            // The document receives the current id and the counter advances, e.g. 5 for this
            // document and 6 for the next.
            return parseHandler_.parse(source, nodeNamePool, modelBuilder_,
                    nextDocumentId_++, collectLineNumbers_);
        }
        catch (XmlParseException e) {
            // Parse and I/O errors pass through unchanged. Any other exception is wrapped with its
            // cause kept.
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new XmlParseException("cannot read the model", e);
        }
        finally {
            // Runs after every parse, successful or not.
            modelBuilder_.cleanup();
        }
    }

    /**
     * Creates a single text node fragment representing {@code text}.
     */
    public synchronized RootNode getTextNodeFragment(String text, QNamePool nodeNamePool)
        throws XmlConfigException
    {
        // Also consumes a document id, so text fragments and parsed documents from this factory
        // get distinct ids unless setNextDocumentId resets the counter.
        return ModelBuilderFactory.getInstance().createTextNodeFragment(
                text, nodeNamePool, nextDocumentId_++);
    }

}
