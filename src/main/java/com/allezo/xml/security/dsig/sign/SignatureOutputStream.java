package com.allezo.xml.security.dsig.sign;

import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A <tt>SignatureOutputStream</tt> takes a {@link java.security.Signature}
 * instance as parameter to its constructor, so it can write content to that
 * signature instead of some external stream. Any <tt>SignatureException</tt>
 * that is thrown during writing is latched until it can be accessed by the
 * {@link #getSignatureException} method.
 */
public class SignatureOutputStream extends OutputStream
{
	public SignatureOutputStream(Signature sig)
	{
		signature_ = sig;
	}
	
	public SignatureException getSignatureException()
	{
		return exception_;
	}
	
	public void write(int b)
	{
		try {
			signature_.update((byte) b);
		} 
		catch (SignatureException e) {
			exception_ = e;
		}
	}

	/**
	 * {@inheritDoc}
	 * Overridden to pass the whole array to the signature in one update.
	 */
	public void write(byte b[])
	{
		try {
			signature_.update(b);
		} 
		catch (SignatureException e) {
			exception_ = e;
		}
	}

	/**
	 * {@inheritDoc}
	 * Overridden to pass the array range to the signature in one update.
	 */
	public void write(byte b[], int off, int len)
	{
		try {
			signature_.update(b, off, len);
		} 
		catch (SignatureException e) {
			exception_ = e;
		}
	}
	private Signature      signature_;
	private SignatureException exception_;
}
