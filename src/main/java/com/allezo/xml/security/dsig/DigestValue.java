/*
 * Digest value element: a CryptoValue written under the name DigestValue.
 */
package com.allezo.xml.security.dsig;

class DigestValue extends CryptoValue {

	public String getElementName() {
		return "DigestValue";
	}
}
