package com.allezo.xml.security.dsig.key;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Base class for all &lt;dsig:KeyValue&gt; elements.  Each possible key type must be encapsulated
 * in a concrete subclass.
 */
public abstract class KeyValue extends KeyItem {
	/** the XML element name, not including any namespace prefix: <tt>&quot;KeyValue&quot;</tt> */
	public static final String NAME = "KeyValue";
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getElementName()
	 */
	public String getElementName() {
		// Same text as NAME. Every subclass shares this element name and differs only in the value
		// element returned by getValueElementName.
		return "KeyValue";
	}
	
	/**
	 * Gets the name of the "value" element.  (All &lt;KeyValue&gt; elements have one
	 * of these as the first and only child, which has a specific namespace and tag name.)
	 * @return	the tag name of the value element
	 */
	public abstract String getValueElementName();
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getItemType()
	 */
	public int getItemType() {
		// The shown item classes each return a different value here, from 1 to 7. This class and
		// every subclass that does not override it share 1.
		return 1;
	}	
	
	/**
	 * If this <tt>&lt;KeyValue&gt;</tt> contained a public key, then this method returns it.
	 * The base implementation throws {@link UnsupportedOperationException}.
	 * @return	the public key
	 */
	public PublicKey getPublicKey() {
		// subclasses must override this method for it to work
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Writes the KeyValue element with the value element, if any, around the content.
	 */
	public void writeTo(Output output) throws IOException {
		if (getValueElementName() == null) {
			super.writeTo(output);
			return;
		}
		output.startElement(DSIG_URI, getElementName());
		output.startElement(DSIG_URI, getValueElementName());
		writeContent(output);
		output.endElement();
		output.endElement();
	}

	/**
	 * Wraps InvalidKeySpecException in XmlSignatureException so a bad key spec surfaces as a
	 * signature error. Runtime exceptions from the factory pass through unchanged.
	 */
	protected PublicKey generatePublicKey(KeyFactory kf, KeySpec spec) throws XmlSignatureException {
		try {
			return kf.generatePublic(spec);
		} catch (InvalidKeySpecException e) {
			throw new XmlSignatureException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#read(com.allezo.xml.security.dsig.ReadContext)
	 */
	public void read(ReadContext context) throws XmlSignatureException, XmlConfigException, IOException {
		// Only readContent runs; read adds nothing else for this element.
		readContent(context);
	}
}
