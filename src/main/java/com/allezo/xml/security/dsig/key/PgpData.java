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
 * Object representation of a &lt;dsig:PGPData&gt; element.
 */
public class PgpData extends KeyItem {
	/** the XML element name, not including any namespace prefix: <tt>&quot;PGPData&quot;</tt> */
	public static final String NAME = "PGPData";
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getReferentType()
	 */
	public ReferentType getReferentType() {
		return ReferentType.PGP_DATA;
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getItemType()
	 */
	public int getItemType() {
		return 6;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getElementName()
	 */
	public String getElementName() {
		return "PGPData";
	}
	
	/**
	 * Gets the key ID for this PGP key.  The key ID is an identifier of the key.
	 * @return	a {@link CryptoBinary} containing the key ID
	 */
	public CryptoBinary getKeyId() {
		return keyId_;
	}
	
	/**
	 * Explicitly sets the key ID for this public key.
	 * @param keyId		a {@link CryptoBinary} containing the key ID
	 */
	public void setKeyId(CryptoBinary keyId) {
		keyId_ = keyId;
	}
	
	/**
	 * Gets the actual PGP public key as its raw binary representation.
	 * @return	a {@link CryptoBinary} containing the public key
	 */
	public CryptoBinary getKeyPacket() {
		return keyPacket_;
	}
	
	/**
	 * Explicitly sets the PGP public key.
	 * @param keyPacket	a {@link CryptoBinary} containing the public key
	 */
	public void setKeyPacket(CryptoBinary keyPacket) {
		keyPacket_ = keyPacket;
	}
	
	/**
	 * Gets the other, generic, content of this element.  XMLSec does not recognize any
	 * additional elements for &lt;PGPData&gt;, but client applications may recognize
	 * them on read and/or construct them for output.
	 * @return	an {@link OtherContent} instance 
	 */
	public OtherContent getOther() {
		return other_;
	}
	
	/**
	 * Explicitly sets the other generic content of this element.
	 * @param other	an {@link OtherContent} instance containing the parsed XML content
	 */
	public void setOther(OtherContent other) {
		other_ = other;
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#readContent(com.allezo.xml.security.dsig.ReadContext)
	 */
	protected void readContent(ReadContext context) throws XmlSignatureException, XmlConfigException, IOException {
		// Reset all three first so a reread keeps no values from an earlier read. A field stays
		// null when its child is absent.
		keyId_ = null;
		keyPacket_ = null;
		other_ = null;
		boolean other = false;
		// Accepted child sequences are PGPKeyID, PGPKeyID then PGPKeyPacket, or PGPKeyPacket
		// alone. Each may be followed by further elements, which are kept as other content. Any
		// other first child fails checkName.
		context.toRequiredFirstChildElement();
		if (context.matchName("PGPKeyID")) {
			keyId_ = context.getCryptoBinaryValue();
			if (context.toNextSiblingElement()) {
				if (context.matchName("PGPKeyPacket")) {
					keyPacket_ = context.getCryptoBinaryValue();
					other = context.toNextSiblingElement();
				} else {
					// The sibling after the ID is not a key packet, so the cursor stays on it and
					// it becomes other content.
					other = true;
				}
			}
		} else {
			// PGPKeyPacket
			context.checkName("PGPKeyPacket");
			keyPacket_ = context.getCryptoBinaryValue();
			other = context.toNextSiblingElement();
		}
		// Only one OtherContent is made, starting at the cursor's current element.
		if (other) {
			// another child that we don't understand
			other_ = new ParsedOtherContent(context);
		}
		// Return the cursor to PGPData so the caller continues from where it started.
		context.toParent();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeContent(com.allezo.xml.output.Output)
	 */
	protected void writeContent(Output context) throws IOException {
		// Written in the order they are read, so a read/write round trip keeps the child order.
		if (keyId_ != null) {
			writeCryptoBinary(context, "PGPKeyID", keyId_);
		}
		if (keyPacket_ != null) {
			writeCryptoBinary(context, "PGPKeyPacket", keyPacket_);
		}
		if (other_ != null) {
			other_.writeTo(context);
		}
	}
	
	private CryptoBinary keyId_, keyPacket_;
	private OtherContent other_;
}
