/*
 * Local names of XML Signature elements and attributes, as unprefixed strings;
 * SignatureInput.matchName and checkName compare them within the XML Signature namespace, and
 * toRequiredSignatureElement uses SIGNATURE.
 */
package com.allezo.xml.security.dsig;

public interface SignatureNames
{
	String X509_DATA = "X509Data";
	String SPKI_DATA = "SPKIData";
	String PGP_DATA = "PGPData";
	String MGMT_DATA = "MgmtData";
	String DSA_KEY_VALUE = "DSAKeyValue";
	String RSA_KEY_VALUE = "RSAKeyValue";
	String KEY_VALUE = "KeyValue";
	String KEY_NAME = "KeyName";
	String KEY_INFO = "KeyInfo";

	String SIGNATURE_PROP = "SignatureProperty";
	String SIGNATURE_PROPS = "SignatureProperties";
	String MANIFEST = "Manifest";
	String OBJECT = "Object";
	String SIGNATURE_VALUE = "SignatureValue";
	String DIGEST_VALUE = "DigestValue";
	String DIGEST_METHOD = "DigestMethod";
	String FILTER = "Filter";
	String XPATH = "XPath";
	String RETRIEVAL_METHOD = "RetrievalMethod";
	String TRANSFORM = "Transform";
	String TRANSFORMS = "Transforms";
	/**
	 * URI and TYPE are attribute names, as are ALGORITHM and ID below.
	 */
	String URI = "URI";
	String TYPE = "Type";
	String REFERENCE = "Reference";
	String SIGNATURE_METHOD = "SignatureMethod";
	String C14N_METHOD = "CanonicalizationMethod";
	String SIGNED_INFO = "SignedInfo";
	String SIGNATURE = "Signature";

	/**
	 * Names used by exclusive canonicalization, not by the core signature elements.
	 */
	String INCL_NAMESPACES = "InclusiveNamespaces";
	String PREFIX_LIST = "PrefixList";

	String ALGORITHM = "Algorithm";
	String ID = "Id";
}
