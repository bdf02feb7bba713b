/*
 * SHA-1 digest method that pairs the core XML Signature SHA-1 URI with the JCA name "SHA1" used by
 * createDigest.
 */
package com.allezo.xml.security.dsig.digest;

public class Sha1DigestMethod extends GenericDigestMethod {

	public static final String ALGORITHM_URI = "http://www.w3.org/2000/09/xmldsig#sha1";
	
	public Sha1DigestMethod() {
		super();
	}

	public String getAlgorithmUri() {
		return ALGORITHM_URI;
	}

	public String getDigestName() {
		return "SHA1";
	}
}
