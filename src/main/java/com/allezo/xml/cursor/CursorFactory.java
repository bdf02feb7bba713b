package com.allezo.xml.cursor;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.XmlSource;

import java.io.IOException;

/**
 * CursorFactory stores source specific processing settings and creates
 * cursors for XML sources.
 * <p>Objects of the class CursorFactory should be reused.</p>
 */
public abstract class CursorFactory {
	/** Default CursorFactory implementation class */ 
	public static String DEFAULT_IMPLEMENTATION =
			"com.allezo.xml.rax.cursor.RaxCursorFactory";
	
	/** System property defining the default parser factory */
	public static String SYSTEM_PROPERTY=CursorFactory.class.getName();
	
	/**
	 * Creates a CursorFactory using the default implementation (the value set by 
	 * setDefaultImplementation(), else the SYSTEM_PROPERTY value, else the 
	 * DEFAULT_IMPLEMENTATION value).
	 * @return CursorFactory instance
	 * @throws XmlConfigException if a CursorFactory for the default implementtion could not be created
	 */
	public static CursorFactory newInstance() throws XmlConfigException {
		return newInstance(getDefaultImplementation());
	}
	
	/**
	 * Creates a CursorFactory for a class implementing a version of the the
	 * CursorFactory defined in this package.
	 * @param className the class implementing CursorFactory
	 * @return CursorFactory instance
	 * @throws XmlConfigException if class could not be found or instantiated
	 */
	public static CursorFactory newInstance(String className) throws XmlConfigException {
		try {
		    // The class needs an accessible no-argument constructor. Any failure, including a
		    // class that is not a CursorFactory, is wrapped in XmlConfigException.
		    return (CursorFactory)Class.forName(className).newInstance();
		} catch (Exception exc) {
			throw new XmlConfigException("failed to instanciate class "+className, exc);
		}
	}
	
	/**
	 * Returns the parser of the XmlSource if it is a CursorFactory, otherwise a new
	 * CursorFactory with the source's parser.
	 * @param source the XmlSource
	 * @return CursorFactory
	 */
	public static CursorFactory newInstance(XmlSource source) throws XmlConfigException {
		CursorFactory factory;
		// A factory stored as the source's parser is reused together with its settings. Otherwise
		// a new default factory receives the source's parser, which may be null.
		if (source.getParser() instanceof CursorFactory) {
			factory=(CursorFactory)source.getParser();
		} else {
			factory=newInstance();	
			factory.setParser(source.getParser());
		}
		
		return factory;
	}
	
	/** 
	 * Sets the default implementation of this abstract factory */
	public static void setDefaultImplementation(String className) {
		defaultImplementation_=className;
	}
	
	/** 
	 * Gets the default implementation of this abstract factory */
	public static String getDefaultImplementation() {
		// The default is looked up in this order: the value set in code, then the system property,
		// then the built-in class name.
		String className=defaultImplementation_;
		if (className==null) {
			className=System.getProperty(SYSTEM_PROPERTY);
			if (className==null) {
				className=DEFAULT_IMPLEMENTATION; 
			}
		}
		return className;
	}
	
	/** Gets the settings stored in the CursorFactory
	 * @return the current settings
	 */
	public CursorProperties getCursorProperties() {
		return cursorProperties_;
	}

	/** Sets the settings stored in the CursorFactory
	 * @param properties the new settings (must not be null)
	 */
	public void setCursorProperties(CursorProperties properties) {
		if (properties==null) {
			throw new IllegalArgumentException();
		}
		cursorProperties_=properties;
	}
	
	/** 
	 * Associates a vendor-specific parser with this factory.
	 */
	public void setParser(Object parser) {
		parser_=parser;
	}	
	
	/** 
	 * Gets the parser set for this factory.
	 */
	public Object getParser() {
		return parser_;
	}	
	
	/** Gets the name of this factory. */
	public abstract String getName();
	
	/** Main factory method */
	public final XmlCursor createCursor(XmlSource source) throws IOException, XmlParseException {
		try {
			// Data that is already a cursor is returned without parsing.
			if (source.getData() instanceof XmlCursor) {
				return (XmlCursor)source.getData();
			} else {
				return create(source);
			}
		} catch (IOException exc) {
			throw exc;
		} catch (XmlParseException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new XmlParseException("cannot create cursor", exc);
		} finally {
			// The source is cleaned up on every path, including the cached-cursor path and
			// failures. It cannot be parsed again from its original streams.
			source.cleanup();
		}
	}
	
	/** Creates a cursor for the source */
	protected abstract XmlCursor create(XmlSource source) throws Exception;

	/**
	 * Each factory starts with its own default settings object.
	 */
	protected CursorProperties cursorProperties_=new CursorProperties();
	protected Object parser_;
	
	private static String defaultImplementation_;
}
