/*
 * OutputStream adapter that feeds every written byte into a MessageDigest instead of storing it;
 * the caller reads the result from the digest itself.
 */
package com.allezo.xml.security.dsig.digest;

import java.io.OutputStream;
import java.security.MessageDigest;

public class DigestOutputStream extends OutputStream {
	private MessageDigest md_;
	
	public DigestOutputStream(MessageDigest md) {
		md_ = md;
	}
	
	public void write(int b) {
		// Only the low eight bits count, so write(0x141) adds the byte 0x41.
		md_.update((byte)b);
	}

    public void write(byte[] b) {
    	md_.update(b);
    }

    public void write(byte[] b, int off, int len) {
    	md_.update(b, off, len);
    }

}
