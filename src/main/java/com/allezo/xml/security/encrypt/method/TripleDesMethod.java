/*
 * Triple-DES CBC encryption method that pads and frames data itself. Encrypt pads to the 8-byte
 * block size, lets the cipher supply an IV and prepends it to the ciphertext; decrypt reads that
 * 8-byte IV back from the front before removing the padding. Keys come from generateKey, from raw
 * bytes, or through the inherited setKey(Key), and serializeKey turns the current key back into
 * bytes.
 */
package com.allezo.xml.security.encrypt.method;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.encrypt.EncryptionInput;
import com.allezo.xml.security.encrypt.EncryptionMethod;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

//
// XmlEnc:EncryptionMethod
public class TripleDesMethod extends EncryptionMethod {

	public static final String ALGORITHM_URI="http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
	
	public String getAlgorithmUri() {
		return ALGORITHM_URI;
	}

	public String getCipherName() {
		// NoPadding, because padBytes and unpadBytes handle padding here.
		return "DESede/CBC/NoPadding"; 
	}

	public String getBaseCipherName() {
		return "DESede"; 
	}
	
	// create a key for encryption
	public void generateKey() throws GeneralSecurityException, XmlSecurityException {
		KeyGenerator gen = KeyGenerator.getInstance(getBaseCipherName());
		setKey(gen.generateKey());
	}
	
	// generate the key bytes
	public byte[] serializeKey() throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance(getBaseCipherName());
		DESedeKeySpec spec = (DESedeKeySpec)factory.getKeySpec((SecretKey)key_, DESedeKeySpec.class);
		return spec.getKey();
	}
	
	public void setKey(byte[] b) throws GeneralSecurityException, XmlSecurityException {
		// DESedeKeySpec needs at least 24 bytes and throws InvalidKeyException for shorter arrays.
		KeySpec keySpec = new DESedeKeySpec(b);
		setKey(SecretKeyFactory.getInstance(getBaseCipherName()).generateSecret(keySpec));
	}
	
	//--- encryption methods
	
	private int getBlockSize() {
		return 8;
	}
	
	private byte[] padBytes(byte[] in) {
		// Always adds 1 to 8 bytes: 13 bytes gives 8 - 5 = 3, so 16 bytes with the last byte 3; 16
		// bytes gives a full extra block of 8.
		int len = getBlockSize() - (in.length % getBlockSize());
		byte[] b = new byte[in.length + len];
		System.arraycopy(in, 0, b, 0, in.length);
		b[b.length-1] = (byte)len;
		return b;
	}
	
	protected byte[] unpadBytes(byte[] in) {
		// The byte is signed, so values above 127 read as negative and, like 0 or anything over 8,
		// leave the data unchanged.
		int len = in[in.length-1];
		if (len <= 0 || len > getBlockSize()) {
			return in;
		} else {
			byte[] b = new byte[in.length - len];
			System.arraycopy(in, 0, b, 0, b.length);
			return b;
		}			
	}
	
	protected byte[] encrypt(byte[] in, Key key, Cipher cipher) 
	throws GeneralSecurityException, XmlSecurityException {
		in = padBytes(in);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] out = cipher.doFinal(in);
		// The IV comes from the cipher since init was given none; it is checked against IV_LENGTH
		// because decrypt reads exactly that many bytes back.
		byte[] iv = cipher.getIV();
		if (iv.length != IV_LENGTH) {
			throw new XmlSecurityException("unexpected length of iv: "+iv.length);
		}
		byte[] ret = new byte[out.length + iv.length];
		System.arraycopy(iv, 0, ret, 0, iv.length);
		System.arraycopy(out, 0, ret, iv.length, out.length);
		return ret;
	}

	protected byte[] decrypt(byte[] out, Key key, Cipher cipher) 
	throws GeneralSecurityException, XmlSecurityException {
		IvParameterSpec ivParamSpec = new IvParameterSpec(out, 0, IV_LENGTH);
		cipher.init(Cipher.DECRYPT_MODE, key, ivParamSpec);
		byte[] in = cipher.doFinal(out, IV_LENGTH, out.length-IV_LENGTH);
		return unpadBytes(in);
	}
	
	//--- read/write

	protected void readContent(EncryptionInput in) 
	throws XmlSecurityException, XmlConfigException, IOException {
		// no more
	}

	protected void writeContent(OutputContext out) 
	throws IOException, XmlSecurityException {
		// no more
		
	}

	private static final int IV_LENGTH = 8;
	
}
