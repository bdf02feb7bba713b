package com.allezo.xml.security.encrypt;

import com.allezo.xml.output.Output;
import com.allezo.xml.security.XmlSecurityException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

public abstract class EncryptionMethod extends EncryptionElement {
	
	public String getElementName() {
		return EncryptionNames.ENCRYPTION_METHOD;
	}

	/**
	 * get the default algorithm URI 
	 */
	abstract public String getAlgorithmUri();
	
	public void setKey(Key k) throws XmlSecurityException {
		if (k != null && ! getBaseCipherName().equals(k.getAlgorithm())) {
			throw new XmlSecurityException("key "+k.getClass().getName()+" is not valid for "+getCipherName());
		}
		key_ = k;
	}
	
	/**
	 * generate a key based on byte array
	 * This is only possible for symmetric keys
	 * @param key
	 * @throws GeneralSecurityException
	 */
	abstract public void setKey(byte[] key) throws XmlSecurityException, GeneralSecurityException;
	
	
	abstract public String getCipherName();
	abstract public String getBaseCipherName();

	/**
	 * init a Cipher 
	 * @param context
	 * @throws GeneralSecurityException
	 * @throws XmlSecurityException
	 */
	protected Cipher createCipher(EncryptionContext context) 
	throws GeneralSecurityException, XmlSecurityException {
		Cipher c;
		if (context.getSecurityProvider() != null) {
			c = Cipher.getInstance(getCipherName(), context.getSecurityProvider()); 
		} else {
			c = Cipher.getInstance(getCipherName());
		}
		return c;
	}
	
	// return the key for encryption, or throw an exception
	private Key getSafeKey() throws XmlSecurityException {
		if (key_ == null) {
			throw new XmlSecurityException("no key set");
		}
		return key_;
	}

	/**
	 * encrypt some data
	 * @param context
	 * @param in
	 * @throws GeneralSecurityException
	 * @throws XmlSecurityException 
	 */
	public byte[] encrypt(EncryptionContext context, byte[] in) 
	throws GeneralSecurityException, XmlSecurityException {
		return encrypt(in, getSafeKey(), createCipher(context));
	}	
	
	protected byte[] encrypt(byte[] in, Key key, Cipher cipher) 
	throws GeneralSecurityException, XmlSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(in);
	}

	/**
	 * decrypt some data
	 * @param context
	 * @param out
	 * @throws GeneralSecurityException
	 * @throws XmlSecurityException 
	 */
	public byte[] decrypt(EncryptionContext context, byte[] out)  
	throws GeneralSecurityException, XmlSecurityException {
		return decrypt(out, getSafeKey(), createCipher(context));
	}
		
	protected byte[] decrypt(byte[] out, Key key, Cipher cipher) 
	throws GeneralSecurityException, XmlSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(out);
	}

	protected Key key_;
	
	//
	// methoden fuer Element lesen/schreiben
	
	protected void writeAttributes(Output op) 
	throws IOException, XmlSecurityException {
		super.writeAttributes(op);
		op.addAttribute(EncryptionNames.ALGORITHM, getAlgorithmUri());
	}

}
