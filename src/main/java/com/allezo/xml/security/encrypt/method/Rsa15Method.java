/*
 * RSA PKCS#1 v1.5 encryption method. It relies on the inherited encrypt and decrypt, so the key
 * must be an RSA Key passed to setKey(Key), whose algorithm check requires the name RSA.
 */
package com.allezo.xml.security.encrypt.method;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.encrypt.EncryptionInput;
import com.allezo.xml.security.encrypt.EncryptionMethod;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class Rsa15Method extends EncryptionMethod {
	
	public static final String ALGORITHM_URI = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

	public String getAlgorithmUri() {
		return ALGORITHM_URI;
	}

	public String getCipherName() {
		return "RSA/ECB/PKCS1Padding";
	}
	
	public String getBaseCipherName() {
		return "RSA";
	}


	/**
	 * Raw key bytes are refused for this method, so only a Key object can be used.
	 */
	public void setKey(byte[] b) throws XmlSecurityException, GeneralSecurityException {
		throw new XmlSecurityException("not implemented");
	}

	protected void readContent(EncryptionInput in) 
	throws XmlSecurityException, XmlConfigException, IOException {
	}

	protected void writeContent(OutputContext out) 
	throws IOException, XmlSecurityException {
	}

}
