package com.allezo.xml.security.encrypt;

import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.key.KeyInfo;
import com.allezo.xml.security.dsig.key.KeyName;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * interface to allow the lookup of keys for a given input.
 * By default, only keys inside a KeyInfo element can be retrieved.
 */
public class KeySelector {

	/**
	 * retrieve key from KeyInfo. override to add extended functionality 
	 */
	public byte[] getKeyBytes(EncryptionContext context, KeyInfo ki) 
	throws XmlSecurityException, GeneralSecurityException {
		String name = getCarrieredKeyName(ki);
		if (name != null) {
			EncryptedKey ek = EncryptedKey.extractEncryptedKey(ki, name);
			if (ek != null) {
				return ek.getDecryptedKeyBytes(context);
			}
		}
		throw new XmlSecurityException("can not retrieve key from keyInfo");
	}
	
	/**
	 * get a private key for a KeyName. Override this to add extended functionality.
	 * @param name from XmlEnc:CarriedKeyName
	 */
	public Key getKeyForName(String name) 
	throws XmlSecurityException {
		throw new XmlSecurityException("cannot retrieve private key '"+name+"'");
	}
	
	protected String getCarrieredKeyName(KeyInfo ki) {
		if (ki != null) {
			// type 0 is the KeyName item
			KeyName name = (KeyName)ki.getKeyItemForType(0);
			if (name != null) {
				return name.getText();
			}
		}
		return null;
	}
}
