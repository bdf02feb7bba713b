package com.allezo.xml.security.dsig.sign;

import com.allezo.xml.security.dsig.key.KeySelector;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * A signature algorithm based on the RSA cryptosystem.
 */
public class RsaSignatureAlgorithm extends SignatureAlgorithm
{
	/**
	 * The URI for this algorithm, <tt>"http://www.w3.org/2000/09/xmldsig#rsa-sha1"</tt>.
	 */
	public static final String URI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	
	/**
	 * Do nothing.
	 */
	public RsaSignatureAlgorithm() 
	{
		super(URI);
	}
		
	/**
	 * Get the public key with which to verify the signature, which will be a
	 * <tt>RSA</tt> key.
	 */
	protected PublicKey getPublicKey(KeySelector selector)
	{
		return selector.getPublicKey("RSA");
	}
 	
 	/**
 	 * Create the SHA1withRSA signature class. 
 	 */
 	protected Signature createSignature() throws NoSuchAlgorithmException
 	{
 		return Signature.getInstance("SHA1withRSA");
 	}
}
