package com.allezo.xml.security.dsig.key;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * The RSAKeyValue element contains a <tt>Modulus</tt> and <tt>Exponent</tt> number, which are base-64
 * encoded numbers whose BigInteger representation is a number used to implement the RSA cipher.
 */
public class RsaKeyValue extends KeyValue {
	
	/** the XML element name, not including any namespace prefix: <tt>&quot;RSAKeyValue&quot;</tt>. */
	public static final String VALUE_NAME = "RSAKeyValue";

	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#getReferentType()
	 */
	public ReferentType getReferentType() {
		return ReferentType.RSA_KEYVALUE;
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyValue#getValueElementName()
	 */
	public String getValueElementName() {
		return VALUE_NAME;
	}
	
	/* (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyValue#getPublicKey()
	 */
	public PublicKey getPublicKey() {
		// Null until readContent succeeds. There is no setter for the key or for the numbers it is
		// built from.
		return publicKey_;
	}
	
	/**
	 * Gets the RSA public key's modulus number as a CryptoBinary.  These
	 * usually have a text representation that is a base64-encoded string of
	 * bytes, but the decoded bytes are the BigInteger number used by the RSA cipher
	 * The {@link CryptoBinary#getText()} method returns this text form, and the
	 * {@link CryptoBinary#getNumber()} returns the number.
	 */
	public CryptoBinary getModulus() {
		return modulus_;
	}
	
	/**
	 * Gets the RSA public key's exponent number as a CryptoBinary.  These
	 * usually have a text representation that is a base64-encoded string of
	 * bytes, but the decoded bytes are the BigInteger number used by the RSA cipher
	 * The {@link CryptoBinary#getText()} method returns this text form, and the
	 * {@link CryptoBinary#getNumber()} returns the number.
	 */
	public CryptoBinary getExponent() {
		return exponent_;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#readContent(com.allezo.xml.security.dsig.ReadContext)

	 */
	protected void readContent(ReadContext context) throws XmlParseException, XmlSignatureException {
		// Cleared first so a failed read leaves no modulus, exponent or key from an earlier read.
		modulus_ = null; exponent_ = null; publicKey_ = null;
		// Order is fixed: Modulus must be the first child and Exponent its next sibling.
		context.toRequiredFirstChildElement("Modulus");
		modulus_ = context.getCryptoBinaryValue();
		context.toRequiredNextSiblingElement("Exponent");
		exponent_ = context.getCryptoBinaryValue();
		// create a KeySpec
		RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus_.getNumber(), exponent_.getNumber());
		// The key is built during reading, so an unusable modulus or exponent is reported here as
		// XmlSignatureException, not later in getPublicKey.
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			// An RSA KeyFactory given an RSAPublicKeySpec yields an RSAPublicKey, so the cast
			// holds.
			publicKey_ = (RSAPublicKey)generatePublicKey(kf, spec);
		} catch (NoSuchAlgorithmException e) {
			// A platform with no RSA KeyFactory is also reported as XmlSignatureException.
			throw new XmlSignatureException(e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.allezo.xml.security.dsig.key.KeyItem#writeContent(com.allezo.xml.output.Output)
	 */
	protected void writeContent(Output context) throws IOException {
		// Same order as reading: Modulus, then Exponent.
		writeCryptoBinary(context, "Modulus", modulus_);
		writeCryptoBinary(context, "Exponent", exponent_);
	}
	
	private CryptoBinary modulus_, exponent_;
	private RSAPublicKey publicKey_;
}
