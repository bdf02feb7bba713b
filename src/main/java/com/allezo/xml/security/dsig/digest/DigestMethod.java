/*
 * Holds the digest algorithm chosen for a DigestMethod element, set either directly or by
 * resolving an algorithm URI through an AlgorithmFactory. getAlgorithm exposes the same value
 * through the generic Algorithm type. It returns null until an algorithm is set and again after
 * clearAlgorithm.
 */
package com.allezo.xml.security.dsig.digest;

import com.allezo.xml.security.dsig.Algorithm;
import com.allezo.xml.security.dsig.AlgorithmFactory;
import com.allezo.xml.security.dsig.Method;
import com.allezo.xml.security.dsig.SignatureElement;
import com.allezo.xml.security.dsig.XmlSignatureException;

public class DigestMethod extends Method {
	private DigestAlgorithm algorithm_;
	
	public DigestMethod(SignatureElement parent) {
		super(parent);
	}
	
	public String getElementName() {
		return "DigestMethod";
	}
	
	protected void clearAlgorithm() {
		algorithm_ = null;
	}
	
	public Algorithm getAlgorithm() {
		return getDigestAlgorithm();
	}	
	
	public DigestAlgorithm getDigestAlgorithm() {
		return algorithm_;
	}
	
	public void setAlgorithm(AlgorithmFactory factory, String uri) 
		throws XmlSignatureException
	{
		// If the factory throws, the previous algorithm stays in place, because the field is
		// assigned only after the call returns.
		algorithm_ = factory.createDigestAlgorithm(uri);
	}
	
	public void setAlgorithm(DigestAlgorithm algorithm) {
		algorithm_ = algorithm;
	}
}
