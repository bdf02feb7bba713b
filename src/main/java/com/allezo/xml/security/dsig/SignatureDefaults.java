package com.allezo.xml.security.dsig;

import com.allezo.xml.security.dsig.digest.DigestMethod;
import com.allezo.xml.security.dsig.sign.SignatureMethod;
import com.allezo.xml.security.dsig.transform.C14nMethod;

/**
 * For reducing method-signature bloat, the SignatureDefaults class
 * is used to hold default values for things like digest and signing
 * methods.
 */
public class SignatureDefaults
{
	/**
	 * All values are null until set. Reference and SignedInfo copy them when they are constructed,
	 * so later changes here do not reach existing elements.
	 */
	public DigestMethod getDigestMethod() {
		return digestMethod_;
	}

	public void setDigestMethod(DigestMethod digestMethod) {
		digestMethod_ = digestMethod;
	}
	
	public SignatureMethod getSignatureMethod() {
		return signatureMethod_;
	}

	public void setSignatureMethod(SignatureMethod signatureMethod) {
		signatureMethod_ = signatureMethod;
	}
	
	public C14nMethod getC14nMethod() {
		return c14nMethod_;
	}
	
	public void setC14nMethod(C14nMethod c14nMethod) {
		c14nMethod_ = c14nMethod;
	}
	
	private DigestMethod digestMethod_;
	private SignatureMethod signatureMethod_;
	private C14nMethod c14nMethod_;
}
