/*
 * Holds a non-negative big integer as a BigInteger or as base64 text, whichever was given. It
 * derives the other form on first request and caches it.
 */
package com.allezo.xml.security.dsig.key;

import com.allezo.xml.security.dsig.util.Base64;

import java.math.BigInteger;
import java.util.Arrays;

public class CryptoBinary {
	private BigInteger number_;
	private String text_;
	
	public CryptoBinary(BigInteger n) {
		if(n == null) {
			throw new IllegalArgumentException("number is null");
		}
		number_ = n;
	}
	
	public CryptoBinary(String s) {
		if(s == null) {
			throw new IllegalArgumentException("text is null");
		}
		text_ = s;
	}
	
	public BigInteger getNumber() {
		if(number_ == null) {
			number_ = new BigInteger(1, Base64.decode(text_));
		}
		return number_;
	}
	
	public String getText() {
		if(text_ == null) {
			byte [] bytes = number_.toByteArray();
			// toByteArray adds a leading zero sign byte when the top bit is set, so 255 gives 00
			// FF; dropping it leaves FF. The single zero byte of the number 0 is kept.
			if(bytes.length > 1 && bytes[0] == 0) {
				bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
			}
			text_ = Base64.encodeBytes(bytes);
		}
		return text_;
	}
}
