package com.allezo.xml.security.dsig.sign;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.dsig.Algorithm;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.XmlSignatureException;
import com.allezo.xml.security.dsig.data.CursorData;
import com.allezo.xml.security.dsig.key.KeySelector;
import com.allezo.xml.security.dsig.transform.C14nAlgorithm;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Base class for XML signature algorithms.
 */
abstract public class SignatureAlgorithm extends Algorithm
{
	public SignatureAlgorithm(String uri)
	{
		super(uri);
	}
	
	/**
	 * Check that XML rooted at <tt>root</tt> matches the binary
	 * <tt>signature</tt>. This default implementation creates an initialised
	 * signature instance, and runs {@link #verify(ProcessContext, XmlCursor, C14nAlgorithm, Signature, byte[])}.
	 * 
	 * @param ctx the process context
	 * @param root A pointer to the root of the XML, which must not be <tt>null</tt>. 
	 * @param c14n the canonicalization of the XML
	 * @param keys The keys that may be needed to verify the signature
	 * @param signature The signature to check
	 * @return Whether the signature is valid
	 * @throws XmlSignatureException If the signature spec for the XML is invalid,
	 *           or if any other error occurs.
	 */
	public boolean verify(ProcessContext ctx, XmlCursor root, C14nAlgorithm c14n, KeySelector keys, byte[ ] signature) 
		throws XmlSignatureException
	{
	   try {
			Signature sig = createSignature(keys);
			return verify(ctx, root, c14n, sig, signature);
		} 
	   catch (XmlSignatureException e) {
			throw e;
		} 
	   catch (Exception e) {
			throw new XmlSignatureException("error when verifying signature: " + e);
		}
	}

	/**
	 * A call-back from {@link #verify(ProcessContext, XmlCursor, C14nAlgorithm, KeySelector, byte[])} so sub-
	 * classes can check the signature with an initialised but unapplied
	 * <tt>Signature</tt> instance. This implementation writes the canonical
	 * form of the XML by <tt>c14n</tt> to <tt>sig</tt>, then tests whether
	 * <tt>signature</tt> matches. Subclasses may override if necessary,
	 * normally to convert or re-arrange the signature bytes to some form
	 * required by the signature method.
	 * 
	 * @param root The root of the XML to check
	 * @param sig An initialised Signature with which to check <tt>signature</tt>
	 * @param signature The signature we must check
	 * @return Whether <tt>sig</tt> matched the bytes <tt>signature</tt>
	 * @throws Exception in case of an error in writing to or checking
	 *           <tt>sig</tt>
	 */
	public boolean verify(ProcessContext ctx, XmlCursor root, C14nAlgorithm c14n, Signature sig, byte[ ] signature) 
		throws Exception
   {
		SignatureOutputStream out = new SignatureOutputStream(sig);
		c14n.process(ctx, new CursorData("", root, true), out);
		if (out.getSignatureException() != null) {
			throw out.getSignatureException();
		}
		else {
			return sig.verify(signature);
		}
   }

	/**
	 * Get the public key with which to verify the signature.
	 * @return The public key that the signature must be signed with
	 */
	protected abstract PublicKey getPublicKey(KeySelector selector);

	/**
	 * Create a {@link Signature signature class} appropriate to the type of
	 * algorithm this class represents. 
	 * 
	 * @return The Signature class to create.
	 * @throws NoSuchAlgorithmException
	 */
	protected abstract Signature createSignature() throws NoSuchAlgorithmException;

	/**
	 * Create a signature initialised for verification with the public key
	 * from <tt>selector</tt>. The signature is created by the abstract
	 * {@link #createSignature} method.
	 */
	protected Signature createSignature(KeySelector selector)
		throws NoSuchAlgorithmException, InvalidKeyException, XmlSignatureException
	{
		Signature sig = createSignature();
		PublicKey pkey = getPublicKey(selector);
		if (pkey == null) {
			throw new XmlSignatureException("could not initialize signature algoritm");
		}
		else {
			sig.initVerify(pkey);
			return sig;
		}
	}
}
