package com.allezo.xml.security.dsig.key;

import java.security.Key;
import java.security.PublicKey;

public interface KeySelector {
	public static final int PURPOSE_SIGN = 0;
	public static final int PURPOSE_VERIFY = 1; 
	
	public PublicKey getPublicKey(String algorithm);

	/**
	 * Returns the secret key for a MAC algorithm URI, such as hmac-sha1; none by default.
	 */
	public default Key getSecretKey(String algorithmUri) {
		return null;
	}
}
