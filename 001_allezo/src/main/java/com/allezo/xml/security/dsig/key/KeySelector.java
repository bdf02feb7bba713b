package com.allezo.xml.security.dsig.key;

import java.security.PublicKey;

public interface KeySelector {
	public static final int PURPOSE_SIGN = 0;
	public static final int PURPOSE_VERIFY = 1; 
	
	public PublicKey getPublicKey(String algorithm);
}
