/*
 * Turns an EncryptionMethod element into the matching method object: the Algorithm attribute URI
 * selects a concrete class, which then reads the rest of the element itself.
 */
package com.allezo.xml.security.encrypt;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.encrypt.method.Rsa15Method;
import com.allezo.xml.security.encrypt.method.TripleDesMethod;

import java.io.IOException;

public class EncryptionMethodFactory {

	private static String getAlgorithmUri(EncryptionInput in) throws XmlParseException {
		String name = in.getAttributeValue(EncryptionNames.ALGORITHM);
		if (name == null) {
			// Even if this call returned, a null URI would match no known algorithm and
			// createMethod would throw.
			in.throwAttributeMissingException(EncryptionNames.ALGORITHM);
		}
		return name;
	}
	
	/**
	 * read cipher-method from current element
	 * @param in
	 * @throws XmlSecurityException
	 * @throws XmlConfigException
	 * @throws IOException
	 */
	public static EncryptionMethod readMethod(EncryptionInput in) 
	throws XmlSecurityException, XmlConfigException, IOException {
		EncryptionMethod method = createMethod(getAlgorithmUri(in));
		method.read(in);
		return method;
	}

	/**
	 * create a cipher-method
	 * @param uri
	 * @throws XmlSecurityException
	 */
	public static EncryptionMethod createMethod(String uri) throws XmlSecurityException {
		// Matching is exact string equality on the full URI, so only the triple-DES CBC and RSA
		// 1.5 URIs are accepted; anything else ends in an XmlSecurityException.
		if (TripleDesMethod.ALGORITHM_URI.equals(uri)) {
			return new TripleDesMethod();
		} else if (Rsa15Method.ALGORITHM_URI.equals(uri)) {
			return new Rsa15Method();
		} else {
			throw createNotFoundException(uri, "transform");
		}
	}

	//--- helper
	
	protected static XmlSecurityException createNotFoundException(String uri, String type) {
		return new XmlSecurityException("no "+type+" method for '"+uri+"' found");
	}
}
