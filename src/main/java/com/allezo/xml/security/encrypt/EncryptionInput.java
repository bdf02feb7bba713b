/*
 * Reads XML Encryption markup from a cursor. It matches element names against the xmlenc
 * namespace, records elements by Id, and can move the cursor onto an EncryptedData element. It
 * also hands out a signature reader whose key-item factory understands EncryptedKey as well. That
 * signature reader is created on first request and then reused, so later calls share its state.
 */
package com.allezo.xml.security.encrypt;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.SecurityInput;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.key.KeyItem;
import com.allezo.xml.security.dsig.key.KeyItemFactory;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.parser.ExpressionParser;
import com.allezo.xml.xpath10.parser.XPathParseException;

import java.io.IOException;
import java.util.HashMap;

public class EncryptionInput extends SecurityInput {

	public EncryptionInput(XmlCursor cur) {
		super(cur);
	}

	/**
	 * A later element with the same Id replaces the earlier one in the map.
	 */
	void registerIdElement(EncryptionElement el) {
		idElementMap_.put(el.getId(), el);
	}
	
	/**
	 * get a signature input, using the decryption key items
	 */
	public ReadContext getSignatureInput() {
		// Created lazily, so every caller gets the same ReadContext with the encryption-aware key
		// factory.
		if (signatureInput_ == null) {
			signatureInput_ = new ReadContext(getCursor());
			signatureInput_.setKeyItemFactory(new EncKeyItemFactory());
		}
		return signatureInput_;
	}

	private ReadContext signatureInput_;
	
	// handle key items, inside keyInfo/EncrypedData
	private class EncKeyItemFactory extends KeyItemFactory {
		protected KeyItem readExtensionKeyItem(ReadContext in) throws XmlSecurityException, XmlConfigException, IOException {
			if (in.matchName("EncryptedKey", "http://www.w3.org/2001/04/xmlenc#")) {
				EncryptedKey ek = new EncryptedKey();
				// The key is read through the enclosing EncryptionInput rather than the
				// ReadContext passed in, so it is parsed by the xmlenc reader.
				ek.read(EncryptionInput.this);
				return ek.asKeyItem();
			} else {
				return super.readExtensionKeyItem(in);
			}
		}
	}	
	

	public boolean matchName(String n) {
		return matchName(n, "http://www.w3.org/2001/04/xmlenc#");
	}
	
	public void checkName(String n) throws XmlParseException {
		checkName(n, "http://www.w3.org/2001/04/xmlenc#");
	}

	/**
	 * check if the current element is EncryptedData. If not, and there is a 
	 * EncryptedData element below, make it the current element.
	 * @throws XmlParseException
	 */
	public void toRequiredEncryptionDataElement() throws XmlParseException {
		// If the cursor already sits on EncryptedData nothing changes. Otherwise a
		// descendant-or-self search from the current node picks the new cursor, and with no match
		// the cursor stays put and an exception is thrown.
		if (! matchName(EncryptionNames.ENCRYPTED_DATA)) {
			XPathContext c = new XPathContext();
			c.setNode(cursor_);
			XmlCursor s = findEncDataExpr_.toNode(c);
			if (s != null) {
				cursor_ = s;
			} else {
				throw new XmlParseException("Signature element not found");
			}
		}
	}
	
	private HashMap idElementMap_ = new HashMap();
	
	private static final Expression findEncDataExpr_;
	static {
		ExpressionParser p = new ExpressionParser();
		p.getParseContext().declareNamespace("enc", "http://www.w3.org/2001/04/xmlenc#");
		try {
			findEncDataExpr_ = p.parseExpression("descendant-or-self::enc:EncryptedData");
		} catch (XPathParseException e) {
			e.printStackTrace();
			throw new java.lang.InternalError(e.toString());
		}
	}
	
}
