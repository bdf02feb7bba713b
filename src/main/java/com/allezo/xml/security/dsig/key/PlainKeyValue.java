package com.allezo.xml.security.dsig.key;

import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.ReferentType;

import java.io.IOException;

/**
 * This object represents a &lt;KeyValue&gt; whose content is plain text rather than
 * a recognized public key.
 */
public class PlainKeyValue extends KeyValue {
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyValue#getValueElementName()
	 */
	public String getValueElementName() {
		// always null
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getReferentType()
	 */
	public ReferentType getReferentType() {
		// not defined
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyValue#readContent(com.allezo.xml.security.dsig.ReadContext)

	 */
	protected void readContent(ReadContext context) {
		// The KeyValue's content is taken as text, so there is no value child element and
		// getValueElementName stays null.
		value_ = context.getValue();
	}
	
	/**
	 * Gets the text of the &lt;KeyValue&gt;, since it is a plain string.
	 * @return	a string containing the &lt;KeyValue&gt; text
	 */
	public String getValue() {
		return value_;
	}
	
	/**
	 * Explicitly sets the value of the &lt;KeyValue&gt;.
	 * @param value		a string
	 */
	public void setValue(String value) {
		value_ = value;
	}
	
	private String value_;
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyValue#writeContent(com.allezo.xml.output.Output)
	 */
	protected void writeContent(Output context) throws IOException {
		if (value_ != null) {
			// A null value adds no text.
			context.addText(value_);
		}
	}
}
