/*
 * Chooses the key selector for a signature: the supplied KeyInfo serves as its own selector, and a
 * null KeyInfo raises an XmlSignatureException.
 */
package com.allezo.xml.security.dsig.key;

import com.allezo.xml.security.dsig.XmlSignatureException;

public class KeySelectorFactory { 
	public KeySelector getKeySelector(KeyInfo keyInfo)
		throws XmlSignatureException
	{
		if(keyInfo == null) {
			throw new XmlSignatureException("no KeyInfo provided");
		}
		
		return keyInfo;
	}
}
