package com.allezo.xml.model;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.CursorProperties;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QNamePool;

/**
 * A cursor factory that creates {@link ModelCursor} instances.
 */
public class ModelCursorFactory extends CursorFactory {

    /**
     * The {@code ModelFactory} used to build the models for the cursors.
     */
    private ModelFactory modelFactory_;

    /**
     * Constructs a new {@code ModelCursorFactory} with a
     * default {@link ModelFactory}.
     */
    public ModelCursorFactory() throws XmlConfigException {
        this(new ModelFactory());
    }

    /**
     * Constructs a new {@code ModelCursorFactory} using a given
     * {@link ModelFactory}.
     *
     * @param modelFactory the {@code ModelFactory} to use
     */
    public ModelCursorFactory(ModelFactory modelFactory) {
    	super();
        // Rejected here so create never has to deal with a missing model factory.
        if (modelFactory == null) {
            throw new IllegalArgumentException("modelFactory is null");
        }
        modelFactory_ = modelFactory;
    }

    public ModelFactory getModelFactory() {
        return modelFactory_;
    }

    protected XmlCursor create(XmlSource source) throws Exception
    {
    	CursorProperties props = getCursorProperties();
    	QNamePool namePool = props.createOrGetQNamePool();
        // The shared model factory is reconfigured from the current properties before each parse,
        // and these settings stay on it for later calls.
        modelFactory_.collectLineNumbers(props.collectLineNumbers());
        modelFactory_.getParseHandler().setEntityResolver(props.getEntityResolver());
        modelFactory_.getParseHandler().setValidating(props.isValidating());
        RootNode root = modelFactory_.createModel(source, namePool);
        ModelCursor cursor = root.toCursor();
        cursor.setIdDefs(
            cursorProperties_.getIdNameList());
        return cursor;
    }

    public String getName()
    {
        return "NodeCursor[" +
            modelFactory_.getParseHandler().getParser().getClass().getName() + ']';
    }
}
