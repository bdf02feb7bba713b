package com.allezo.xml.security.dsig.key;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.XmlSignatureException;
import com.allezo.xml.security.dsig.util.OtherContent;
import com.allezo.xml.security.dsig.util.ParsedOtherContent;

import java.io.IOException;

/**
 * Wrapper class for all &lt;dsig:KeyValue&gt; elements that the XMLSec library does not
 * inherently understand.  <tt>OtherKeyValue</tt> contains an
 * {@link OtherContent} object, which in turn contains a parsed XML fragment 
 * containing the key itself.
 */
public class OtherKeyValue extends KeyValue  {
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyValue#getValueElementName()
	 */
	public String getValueElementName() {
		// none
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getReferentType()
	 */
	public ReferentType getReferentType() {
		// does not apply here
		return null;
	}
	
	/**
	 * Gets the parsed XML element that contains the custom key.
	 * @return	an {@link OtherContent} instance that contains the parsed element
	 */
	public OtherContent getContent() {
		// Null until readContent runs or content is assigned through getContent(OtherContent).
		return content_;
	}
	
	/**
	 * Explicitly assigns the parsed XML element that is the content of this
	 * &lt;KeyValue&gt;, to control how it will be written on output.  This method must be
	 * used when programmatically constructing this object.
	 * @param content	the parsed XML element to set as the element content
	 */
	public void getContent(OtherContent content) {
		// This overload assigns rather than returns; it is how content is given to an object built
		// in code.
		content_ = content;
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyValue#readContent(com.allezo.xml.security.dsig.ReadContext)
	 */
	protected void readContent(ReadContext context) throws XmlSignatureException, XmlConfigException, IOException {
		// Captures whatever element the cursor is on, replacing any earlier content.
		content_ = new ParsedOtherContent(context.getCursor());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeTo(com.allezo.xml.output.Output)
	 */
	public void writeTo(Output context) throws IOException {
		// the KeyValue wrapper around the value element as read
		if (content_ != null) {
			// Nothing at all is written when content_ is null.
			context.startElement(DSIG_URI, getElementName());
			content_.writeTo(context);
			context.endElement();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeContent(com.allezo.xml.output.Output)
	 */
	protected void writeContent(Output context) throws IOException {
		// can never happen
		throw new UnsupportedOperationException();
	}
	
	private OtherContent content_;
}
