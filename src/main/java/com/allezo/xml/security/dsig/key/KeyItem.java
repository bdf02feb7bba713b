/*
 * Base for the items a key description can hold. Each item reports a referent type and a numeric
 * item kind, and the class adds a shared helper for writing big-number values.
 */
package com.allezo.xml.security.dsig.key;

import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.Referent;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.SignatureElement;

import java.io.IOException;

public abstract class KeyItem
	extends SignatureElement
	implements Referent 
{
	/**
	 * Item kind codes returned by getItemType, numbered 0 to 8 in the order listed.
	 */
	public static final int TYPE_NAME = 0;
	public static final int TYPE_VALUE = 1;
	public static final int TYPE_RETRIEVALMETHOD = 2;
	public static final int TYPE_X509DATA = 3;
	public static final int TYPE_MGMTDATA = 4;
	public static final int TYPE_SPKIDATA = 5;
	public static final int TYPE_PGPDATA = 6;
	public static final int TYPE_PLAIN = 7;
	public static final int TYPE_OTHER = 8;
	
	public abstract ReferentType getReferentType();
	public abstract int getItemType();
	
	protected static void writeCryptoBinary(Output output, String elementName, CryptoBinary cb) 
		throws IOException 
	{
		// Each value element is in the XML Signature namespace, and a null value yields an empty
		// element of that name. The text is written unescaped, exactly as getText returns it.
		output.startElement("http://www.w3.org/2000/09/xmldsig#", elementName);
		if(cb != null) {
			output.addTextUnescaped(cb.getText());
		}
		output.endElement();
	}
}
