/*
 * Token list over a Java char array: token values are new Strings cut from chars_, which
 * getCharacters returns without copying.
 */
package com.allezo.xml.rax.token;

public class CharTokenList extends XmlTokenList {
	public CharTokenList(int[] tokenBuffer, char[] chars, int length) {
		super(tokenBuffer);
		chars_ = chars;
		length_ = length;
	}

	public boolean isCharTokenList() {
		return true;
	}
	
	public char[] getCharacters() {
		return chars_;
	}

	public int getCharsLength() {
		return length_;
	}

	protected String extractTokenValue(int start, int length) {
		return new String(chars_, start, length);
	}
	
	private char[] chars_;
	private int length_;
}
