package com.allezo.xml.security.dsig.key;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;

/**
 * Base class for all {@link KeyItem}s whose content is plain text.
 */
public abstract class TextKeyItem extends KeyItem {
	/**
	 * Gets the String value of the <tt>&lt;KeyItem&gt;</tt>.
	 * @return	a string with the value of the <tt>&lt;KeyItem&gt;</tt> 
	 */
	public String getText() {
		return text_;
	}
	
	/**
	 * Explicitly sets the String value of the <tt>&lt;KeyItem&gt;</tt>.
	 * @param text	the new value
	 */
	public void setText(String text) {
		text_ = text;
	}
	
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#readContent(com.allezo.xml.security.dsig.ReadContext)

	 */
	protected void readContent(ReadContext context) throws XmlSignatureException, XmlConfigException, IOException {
		// The element's value is kept as one string, replacing any earlier text.
		text_ = context.getValue();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeContent(com.allezo.xml.output.Output)
	 */
	protected void writeContent(Output context) throws IOException {
		// text_ is passed on as is, including when null. Unlike PlainKeyValue, there is no null
		// check before adding the text.
		context.addText(text_);
	}
	
	private String text_;
}
