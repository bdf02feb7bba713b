package com.allezo.xml.security.dsig.key;

import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.ReferentType;

import java.io.IOException;

/**
 * This object represents a key item whose content is kept as plain text.  It has no
 * element name of its own; its text is written without an element wrapper.
 */
public class PlainKeyItem extends KeyItem {
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getReferentType()
	 */
	public ReferentType getReferentType() {
		// not applicable
		return null;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getItemType()
	 */
	public int getItemType() {
		// 7, distinct from the other shown item types.
		return 7;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getElementName()
	 */
	public String getElementName() {
		// not applicable
		return null;
	}
	
	/**
	 * Gets the value of the <tt>&lt;PlainKeyItem&gt;</tt>.
	 * @return	a string with the value of the <tt>&lt;PlainKeyItem&gt;</tt> 
	 */
	public String getValue() {
		return value_;
	}
	
	/**
	 * Sets the value of the <tt>&lt;PlainKeyItem&gt;</tt>.
	 * @param value	a string with the value of the <tt>&lt;PlainKeyItem&gt;</tt>
	 */
	public void setValue(String value) {
		value_ = value;
	}
	
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#readContent(com.allezo.xml.security.dsig.ReadContext)

	 */
	protected void readContent(ReadContext context) {
		// The value is kept as one string, replacing any earlier value.
		value_ = context.getValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeTo(com.allezo.xml.output.Output)
	 */
	public void writeTo(Output context) throws IOException {
		// no special element
		if (value_ != null) {
			// Bare text with no element around it; a null value writes nothing. writeTo is
			// overridden here and does not call writeContent.
			context.addText(value_);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeContent(com.allezo.xml.output.Output)
	 */
	protected void writeContent(Output context) throws IOException {
		// won't happen
		throw new UnsupportedOperationException();
	}
	
	private String value_;
}
