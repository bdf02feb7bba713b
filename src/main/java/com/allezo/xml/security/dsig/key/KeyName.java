/*
 * Key item that carries a key name as element text, reports item kind TYPE_NAME and returns null
 * as its referent type.
 */
package com.allezo.xml.security.dsig.key;

import com.allezo.xml.security.dsig.ReferentType;

public class KeyName extends TextKeyItem
{
	public static final String NAME = "KeyName";
	
	public String getElementName() {
		return NAME;
	}
	
	public ReferentType getReferentType() {
		return null;
	}
	
	public int getItemType() {
		return KeyItem.TYPE_NAME;
	}
}
