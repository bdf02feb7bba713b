package com.allezo.xml.security.dsig.sign;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.XmlSignatureException;
import com.allezo.xml.security.dsig.key.KeySelector;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * A signature algorithm based on HMAC-SHA1, with an optional nominated
 * output length.
 */
public class HmacSignatureAlgorithm extends SignatureAlgorithm
{
	/**
	 * The URI for this algorithm, <tt>"http://www.w3.org/2000/09/xmldsig#hmac-sha1"</tt>.
	 */
	public static final String URI = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
	
	/**
	 * Do nothing.
	 */
	public HmacSignatureAlgorithm() 
	{
		super(URI);
	}

	/**
	 * Get the output length of this algorithm, which may be <tt>null</tt>;
	 * @return The output length specified for this instance
	 */
	public Integer getOutputLength()
	{
		return outputLength_;
	}
	
	/**
	 * There is a parameter in the form of an optional output length specifier.
	 */
	protected boolean hasParameters()
	{
		return true;
	}
		
	/**
	 * HMAC has no public key; the secret key comes from {@link KeySelector#getSecretKey}.
	 */
	protected PublicKey getPublicKey(KeySelector selector)
	{
		return null;
	}
 	
 	/**
 	 * Create our own custom hmac signature implementation with the secret key.
 	 */
 	protected Signature createSignature() throws NoSuchAlgorithmException
 	{
 		return new HmacSha1Signature(outputLength_, null, key_);
 	}

	/**
	 * Create a signature initialised for verification with the secret key
	 * from <tt>selector</tt>.
	 */
	protected Signature createSignature(KeySelector selector)
		throws NoSuchAlgorithmException, InvalidKeyException, XmlSignatureException
	{
		key_ = selector.getSecretKey(URI);
		if (key_ == null) {
			throw new XmlSignatureException("no secret key for " + URI);
		}
		Signature sig = createSignature();
		sig.initVerify((PublicKey) null);
		return sig;
	}
 	
 	// ************************** Reading methods **************************
 	
	/**
	 * Create and read the <tt>HmacOutputLength</tt> parameter, if any.
	 * @throws XmlParseException If the parameter is present but not valid
	 */
	protected void readParameters(ReadContext context) throws XmlParseException
	{
		outputLength_ = null;
		if (context.toFirstChildElement()) {
			// The first child is read as the output length; the result of the
			// name match is not checked.
			context.matchName("HMACOutputLength");
			String value = context.getCursor().getNodeValue();
			try {
				outputLength_ = new Integer(Integer.parseInt(value));
			}
			catch (NumberFormatException e) {
				throw new XmlParseException("value '" + value 
					+ "' of HMACOutputLength is not an integer");
			}
			if (outputLength_.intValue() < MIN_OUTPUT_LENGTH) {
				outputLength_ = null;
				throw new XmlParseException("value '" + value 
					+ "' of HMACOutputLength is less than " + MIN_OUTPUT_LENGTH);
			}
		}
	}
	
	/**
	 * Write the <tt>HMACOutputLength</tt> parameter, if any.
	 */
	protected void writeParameters(Output out) throws IOException
	{
		if (outputLength_ != null) {
			out.startElement("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength");
			out.addText(outputLength_.toString());
			out.endElement();
		}
	}
	
	/**
	 * The smallest HMACOutputLength permitted for HMAC-SHA1, being the larger
	 * of 80 bits and half the SHA-1 output length.
	 */
	private static final int MIN_OUTPUT_LENGTH = 80;
	
	private Integer outputLength_;
	private Key key_;
}
