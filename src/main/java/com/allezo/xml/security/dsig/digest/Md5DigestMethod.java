/*
 * MD5 digest method that pairs the xmldsig-more MD5 URI with the JCA name "MD5" used by
 * createDigest.
 */
package com.allezo.xml.security.dsig.digest;

public class Md5DigestMethod extends GenericDigestMethod {

	public static final String ALGORITHM_URI = "http://www.w3.org/2001/04/xmldsig-more#md5";

	public Md5DigestMethod() {
		super();
	}

	public String getAlgorithmUri() {
		return ALGORITHM_URI;
	}

	public String getDigestName() {
		return "MD5";
	}
}
