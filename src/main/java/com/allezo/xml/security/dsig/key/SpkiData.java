package com.allezo.xml.security.dsig.key;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;

/**
 * This object represents the &lt;dsig:SPKIData&gt; element.  XMLSec does not
 * understand SPKI values, so the only thing this object represents is the presence
 * of the element.
 */
public class SpkiData extends KeyItem {
	/** the XML element name, not including any namespace prefix: <tt>&quot;SPKIData&quot;</tt> */
	public static final String NAME = "SPKIData";
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getReferentType()
	 */
	public ReferentType getReferentType() {
		return ReferentType.SPKI_DATA;
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getItemType()
	 */
	public int getItemType() {
		// 5, distinct from the other shown item types.
		return 5;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getElementName()
	 */
	public String getElementName() {
		// Reading consumes nothing and writing adds nothing below. Any content of an SPKIData read
		// in is not kept, and the element is written with no children.
		return "SPKIData";
	}

	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#readContent(com.allezo.xml.security.dsig.ReadContext)
	 */
	protected void readContent(ReadContext context)
			throws XmlSignatureException, XmlConfigException, IOException {
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeContent(com.allezo.xml.output.Output)
	 */
	protected void writeContent(Output context) throws IOException {
	}
}
