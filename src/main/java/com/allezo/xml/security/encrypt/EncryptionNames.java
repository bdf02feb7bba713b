/*
 * Local names of XML Encryption elements and attributes; callers such as EncryptionInput.matchName
 * pair the element names with the xmlenc namespace.
 */
package com.allezo.xml.security.encrypt;

public interface EncryptionNames {

	public static final String ENCRYPTED_DATA = "EncryptedData";
	public static final String ENCRYPTED_KEY = "EncryptedKey";
	public static final String ENCRYPTION_METHOD = "EncryptionMethod";
	public static final String CARRIED_KEY_NAME = "CarriedKeyName";
	public static final String CIPHER_DATA = "CipherData";
	public static final String CIPHER_VALUE = "CipherValue";
	
	public static final String ALGORITHM = "Algorithm";
	public static final String ID = "Id";
	public static final String TYPE = "Type";

}
