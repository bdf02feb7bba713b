package com.allezo.xml.security.dsig.sign;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.key.KeySelector;
import com.allezo.xml.security.dsig.transform.C14nAlgorithm;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * A signature algorithm based on the Digital Signature Algorithm.
 */
public class DsaSignatureAlgorithm extends SignatureAlgorithm
{
	/**
	 * The algorithm URI for this algorithm; <tt>"http://www.w3.org/2000/09/xmldsig#dsa-sha1"</tt>.
	 */
	public static final String URI = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	
	/**
	 * Do nothing.
	 */
	public DsaSignatureAlgorithm() 
	{
		super(URI);
	}
	
	/**
	 * Get the public key with which to verify the signature, which will be of
	 * algorithm <tt>"DSA"</tt>
	 */
	protected PublicKey getPublicKey(KeySelector selector)
	{
		return selector.getPublicKey("DSA");
	}

	/**
	 * Create the SHA1withDSA signature class.
	 */
 	protected Signature createSignature() throws NoSuchAlgorithmException
 	{
 		return Signature.getInstance("SHA1withDSA");
 	}

	/**
	 * Verify that <tt>signature</tt> is a correct XMLDSIG signature for 
	 * the content of the document with root at <tt>root</tt>. The signature
	 * value is converted from the required XMLDSIG format to the default
	 * ASN.1/DER encoding.
	 */
	public boolean verify(ProcessContext ctx, XmlCursor root, C14nAlgorithm c14n, Signature sig, byte[ ] signature) throws Exception
	{
		byte[ ] derBytes = convertXmlDSig2ASN1Bytes(signature);
		return super.verify(ctx, root, c14n, sig, derBytes);
	}


	/**
	 * Convert the given signature bytes to ASN.1 bytes
	 * that are to be used internally.
	 */
	protected byte[ ] convertXmlDSig2ASN1Bytes(byte[ ] xmldsigBytes)
	{
		if (xmldsigBytes.length != 40)
			throw new IllegalArgumentException("Invalid XMLDSIG format of DSA signature");

		// R and S are 20 byte long.
      // Produce representation as defined in the RFCs 2459, 3279 and X9.62.
      // SEQUENCE ::= { r INTEGER, s INTEGER }
      // 0x30 <len> 0x02 <len> <r> 0x02 <len> <s>
      // with <len> < 128 !

		int lr, lr2, ls, ls2;

		// Strip leading 0's from R
		lr = 20;
		while (0 < lr && 0 == xmldsigBytes[20 - lr]) {
			--lr;
		}
		lr2 = lr;
		if ((xmldsigBytes[20 - lr] & 0xFF) >= 0x80) {
			++lr2;
		}

		// Strip leading 0's from S.
		ls = 20;
		while (0 < ls && 0 == xmldsigBytes[40 - ls]) {
			--ls;
		}
		ls2 = ls;
		if ((xmldsigBytes[40 - ls] & 0xFF) >= 0x80) {
			++ls2;
		}

      // Compose ASN.1 DER representation
      byte[ ] derBytes = new byte[6 + lr2 + ls2];

      // SEQUENCE
      derBytes[0] = 0x30;
      derBytes[1] = (byte) (4 + lr2 + ls2);
      // INTEGER  r
      derBytes[2] = 0x02;
      derBytes[3] = (byte) lr2;
      System.arraycopy(xmldsigBytes, 20 - lr, derBytes, (4 + lr2) - lr, lr);
      // INTEGER s
      derBytes[4 + lr2] = 0x02;
      derBytes[5 + lr2] = (byte) ls2;
      System.arraycopy(xmldsigBytes, 40 - ls, derBytes, (6 + lr2 + ls2) - ls, ls);

      return derBytes;
	}
}
