package com.allezo.xml.model.build;

import com.allezo.io.FileUtil;
import com.allezo.util.StringUtil;
import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlSource;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.model.build.normal.NormalModelBuilderFactory;
import com.allezo.xml.name.QNamePool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The class <code>ModelBuilderFactory</code> provides
 * model builders
 */
public abstract class ModelBuilderFactory {
    /**
     * Name of the system property that selects the factory. The same name is used for the services
     * file.
     */
    public static final String PROPERTY_NAME =
        "com.allezo.xml.xpath10.model.factory";

    private static ModelBuilderFactory instance_;

    protected String defaultModelName_;

    /**
     * Sets the instance to use for model building
     * @param instance the instance, must not be null
     */
    public static synchronized void setInstance(ModelBuilderFactory instance) {
        if (instance == null)
            throw new IllegalArgumentException("instance is null");
        instance_ = instance;
    }

    /**
     * Retrieves the factory to be used for building
     * @return the factory to use, never null
     * @throws XmlConfigException if the factory couldn't be derived.
     */
    public static synchronized ModelBuilderFactory getInstance()
        throws XmlConfigException {
        // Resolved once, under the class lock. Later calls return the same instance until
        // setInstance replaces it.
        if (instance_ == null)
            createFactory();
        return instance_;
    }

    /**
     * Returns the factory used for unsupported XmlSources
     * @see #canBeUsedFor
     */
    public static ModelBuilderFactory getDefaultInstance() {
        // Set by the static initializer, so it is never null once the class is initialized.
        return defaultInstance_;
    }

    /**
     * Gets a ModelBuilder for the appropriate document.
     * @param src the XmlSource of the document
     * @param last the last builder used, may be null
     * @return a builder suited for the document
     */
    public static ModelBuilder getModelBuilder(XmlSource src, ModelBuilder last)
        throws XmlConfigException {
        ModelBuilderFactory factory = getInstance();
        // Falls back to the default factory for sources the configured one cannot handle.
        if (!factory.canBeUsedFor(src))
            factory = getDefaultInstance();
        return factory.getModelBuilder(last);
    }

    /**
     * Gets a builder
     */
    public abstract ModelBuilder getModelBuilder(ModelBuilder last);

    /**
     * Gets a flag indicating whether the ModelBuilderFactory can provide
     * ModelBuilders for the given source.
     * @return <code>true</code> if it does, <code>false</code> otherwise
     */
    public abstract boolean canBeUsedFor(XmlSource source);

    /**
     * Creates a new ModelBuilder instance used to create a model of the source.
     * @return a ModelBuilder instance
     */
    public abstract ModelBuilder createModelBuilder();

    /**
     * Creates a single text node cacheable node
     * @param value
     * @param pool
     * @param nodeCount
     * @return the node
     */
    public RootNode createTextNodeFragment(String value, QNamePool pool,
                                           int nodeCount) {
        // The base implementation delegates to the default instance. Subclasses may override it.
        return defaultInstance_.createTextNodeFragment(
            value, pool, nodeCount);
    }

    public void setProperties(String s) {
        // Entries are separated by ';', each written as name=value. For example, "a=1;b=2" sets a
        // to "1" and b to "2".
        String[] vals = StringUtil.split(s, ";");
        for (int i = 0; i < vals.length; i++) {
            setProperty(vals[i]);
        }
    }

    public void setProperty(String nv) {
        // Only the first '=' splits, so "k = a=b" sets k to "a=b" after trimming. An entry without
        // '=' throws.
        int n = nv.indexOf('=');
        if (n == -1)
            throw new IllegalArgumentException("illegal property '" + nv + "'");
        setProperty(nv.substring(0, n).trim(),
                    nv.substring(n+1).trim());
    }

    public abstract void setProperty(String name, String value);

    private static void createFactory() throws XmlConfigException {
        try {
            String className = findFactoryClass();
            if (className != null)
                createFactory(className);
        } finally {
            // Falls back to the default even when loading the configured class throws. The
            // exception still propagates, but later calls get the default.
            if (instance_ == null)
                instance_ = defaultInstance_;
        }
    }

    private static void createFactory(String instanceName)
        throws XmlConfigException {
        String properties = null;
        // Text after '#' is a property list for the new factory. For example, "x.F#a=1" loads x.F
        // and sets a to "1".
        int n = instanceName.indexOf('#');
        if (n != -1) {
            if (n <= instanceName.length()-1)
              properties = instanceName.substring(n+1);
            instanceName = instanceName.substring(0, n);
        }
        ModelBuilderFactory instance = null;
        try {
            // The class needs an accessible no-argument constructor. Any failure, including a
            // wrong type, becomes XmlConfigException.
            instance = (ModelBuilderFactory)
                Class.forName(instanceName).newInstance();
        } catch (Exception e) {
            throw new XmlConfigException(
                "invalid ModelBuilderFactory '" + instanceName + "'", e);
        }
        // instance_ is set only after the properties have been applied without error.
        if (properties != null)
            instance.setProperties(properties);
        instance_ = instance;
    }

    private static String findFactoryClass() throws XmlConfigException {
        try {
            // The system property takes precedence over the services file. A SecurityException
            // while reading it is ignored, and lookup continues with the file.
            String className = System.getProperty(ModelBuilderFactory.PROPERTY_NAME);
            if (className != null)
                return className;
        }
        catch (SecurityException e) { }

        String serviceFile =
            "META-INF/services/com.allezo.xml.xpath10.model.factory";
        InputStream in = null;
        try {
            ClassLoader cl = ModelBuilderFactory.class.getClassLoader();
            in = cl==null ? ClassLoader.getSystemResourceAsStream(serviceFile)
                          : cl.getResourceAsStream(serviceFile);
            if (in == null) return null;
            BufferedReader rd = new BufferedReader(
                new InputStreamReader(in));
            // Only the first line is used, trimmed. A missing or blank line yields null, which
            // selects the default factory.
            String className = rd.readLine();
            if (className == null) return null;
            className = className.trim();
            if (className.length() <= 0) return null;
            return className;
        }
        catch (Exception e) {
            // Any failure reading the file is reported without its cause.
            throw new XmlConfigException("cannot read " + serviceFile);
        }
        finally {
            FileUtil.close(in);
        }
    }

    /**
     * Default factory instance
     */
    private static ModelBuilderFactory defaultInstance_ =
        new NormalModelBuilderFactory();

    /**
     * Prints the class name of the factory that getInstance resolves.
     */
    public static void main(String[] args) throws XmlConfigException {
        ModelBuilderFactory f = getInstance();
        System.out.println("ModelBuilderFactory is:");
        System.out.println(f.getClass().getName());
    }

}
