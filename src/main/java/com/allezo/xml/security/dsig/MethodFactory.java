/*
 * Maps algorithm URIs to canonicalization, signature, transform and digest method objects. Each
 * read method takes the Algorithm attribute of the current element through getAlgorithmUri,
 * creates the matching method, and then has that method read its own content from the same input.
 * Unknown URIs raise XmlSecurityException naming the method type. Canonicalization lookup is
 * shared with transform creation, so any canonicalization URI is also accepted as a transform.
 */
package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.digest.DigestMethod;
import com.allezo.xml.security.dsig.digest.Md5DigestMethod;
import com.allezo.xml.security.dsig.digest.Sha1DigestMethod;
import com.allezo.xml.security.dsig.sign.DsaSignatureMethod;
import com.allezo.xml.security.dsig.sign.HmacSignatureMethod;
import com.allezo.xml.security.dsig.sign.RsaSignatureMethod;
import com.allezo.xml.security.dsig.sign.SignatureMethod;
import com.allezo.xml.security.dsig.transform.Base64Method;
import com.allezo.xml.security.dsig.transform.C14nMethod;
import com.allezo.xml.security.dsig.transform.EnvelopedSigMethod;
import com.allezo.xml.security.dsig.transform.ExclC14nMethod;
import com.allezo.xml.security.dsig.transform.TransformMethod;
import com.allezo.xml.security.dsig.transform.XPathFilter2Method;
import com.allezo.xml.security.dsig.transform.XPathFilterMethod;
import com.allezo.xml.security.dsig.transform.XsltMethod;

import java.io.IOException;

public class MethodFactory {

	/**
	 * throwAttributeMissingException always throws, so a null URI is never returned to callers.
	 */
	private String getAlgorithmUri(SignatureInput input) throws XmlParseException {
		String uri = input.getAttributeValue("Algorithm");
		if (uri == null) {
			input.throwAttributeMissingException("Algorithm");
		}
		return uri;
	}


	/**
	 * Unlike createPossibleC14nMethod, this never returns null; an unrecognized URI throws
	 * instead.
	 */
	public C14nMethod createC14nMethod(String uri) throws XmlSecurityException {
		C14nMethod method = createPossibleC14nMethod(uri);
		if (method == null) {
			throw createNotFoundException(uri, "canonicalization");
		}
		return method;
	}


	/**
	 * Returns null for unknown or null URIs so that callers can fall back to other lookups. The
	 * #WithComments URIs pass true and the others pass false.
	 */
	protected C14nMethod createPossibleC14nMethod(String uri) {
		if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(uri)) {
			return new C14nMethod(false);
		}
		if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments".equals(uri)) {
			return new C14nMethod(true);
		}
		if ("http://www.w3.org/2001/10/xml-exc-c14n#".equals(uri)) {
			return new ExclC14nMethod(false);
		}
		if ("http://www.w3.org/2001/10/xml-exc-c14n#WithComments".equals(uri)) {
			return new ExclC14nMethod(true);
		}
		return null;
	}


	/**
	 * Unlike the other read methods, this passes the namespace argument through to the method's
	 * read.
	 */
	public C14nMethod readC14nMethod(SignatureInput input, String ns) throws XmlSecurityException,
	        XmlConfigException, IOException {
	    C14nMethod method = createC14nMethod(getAlgorithmUri(input));
        method.read(input, ns);
        return method;
    }


	/**
	 * Only the DSA, RSA and HMAC SHA-1 URIs are recognized; any other value, including null,
	 * throws.
	 */
	public SignatureMethod createSignatureMethod(String uri) throws XmlSecurityException {
	    if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(uri)) {
	        return new DsaSignatureMethod();
	    }
	    if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(uri)) {
	        return new RsaSignatureMethod();
	    }
	    if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(uri)) {
	        return new HmacSignatureMethod();
	    }
	    
	    throw createNotFoundException(uri, "signature");
	}


	public SignatureMethod readSignatureMethod(SignatureInput input) throws XmlSecurityException,
	        XmlConfigException, IOException {
		SignatureMethod method = createSignatureMethod(getAlgorithmUri(input));
		method.read(input);
		return method;
	}


	/**
	 * Checks canonicalization first; for example, the exclusive c14n URI yields an
	 * ExclC14nMethod(false) here as well, returned as a transform.
	 */
	public TransformMethod createTransformMethod(String uri) throws XmlSecurityException {
		TransformMethod method = createPossibleC14nMethod(uri);
		if (method != null) {
			return method;
		}
		if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(uri)) {
			return new EnvelopedSigMethod();
		}
		if ("http://www.w3.org/TR/1999/REC-xslt-19991116".equals(uri)) {
			return new XsltMethod();
		}
		if ("http://www.w3.org/TR/1999/REC-xpath-19991116".equals(uri)) {
			return new XPathFilterMethod();
		}
		if ("http://www.w3.org/2002/06/xmldsig-filter2".equals(uri)) {
			return new XPathFilter2Method();
		}
		if ("http://www.w3.org/2000/09/xmldsig#base64".equals(uri)) {
			return new Base64Method();
		}
		throw createNotFoundException(uri, "transform");
	}


	public TransformMethod readTransformMethod(SignatureInput input) throws XmlSecurityException,
	        XmlConfigException, IOException {
	    TransformMethod method = createTransformMethod(getAlgorithmUri(input));
	    method.read(input);
	    return method;
	}


	/**
	 * Only SHA-1 and MD5 are recognized; any other URI throws.
	 */
	public DigestMethod createDigestMethod(String uri) throws XmlSecurityException {
		if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(uri)) {
			return new Sha1DigestMethod();
		}
		if ("http://www.w3.org/2001/04/xmldsig-more#md5".equals(uri)) {
			return new Md5DigestMethod();
		}
		throw createNotFoundException(uri, "digest");
	}


	public DigestMethod readDigestMethod(SignatureInput input) throws XmlSecurityException,
	        XmlConfigException, IOException {
		DigestMethod method = createDigestMethod(getAlgorithmUri(input));
		method.read(input);
		return method;
	}


	/**
	 * For example, createDigestMethod("x") fails with: no digest method for 'x' found.
	 */
	protected XmlSecurityException createNotFoundException(String uri, String methodType) {
		return new XmlSecurityException("no " + methodType + " method for '" + uri + "' found");
	}
}
