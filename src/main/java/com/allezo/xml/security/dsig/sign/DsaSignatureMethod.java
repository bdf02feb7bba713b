package com.allezo.xml.security.dsig.sign;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.security.dsig.ProcessContext;
import com.allezo.xml.security.dsig.transform.C14nMethod;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;

/**
 * A DSA SignatureMethod element.
 * 
 */
public class DsaSignatureMethod extends SignatureMethod {
    public static final String ALGORITHM_URI =
        "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

    //=======================================================================
    //  implementation SignatureMethod
    //=======================================================================

    public String getAlgorithmUri()
    {
        return ALGORITHM_URI;
    }

    public String getAlgorithmName()
    {
        return "DSA";
    }

    protected Signature createSignature(Provider provider)
    throws NoSuchAlgorithmException
    {
        return createSignature(provider, "SHA1withDSA");
    }

    protected boolean verify(ProcessContext context, XmlCursor signedInfo,
                             C14nMethod c14nMethod, byte[] signatureValue,
                             Signature signature)
    throws Exception
    {
        // convert the XMLDSIG r||s value to ASN.1 before verifying
        return super.verify(context, signedInfo, c14nMethod,
                            convertXmlDSig2ASN1Bytes(signatureValue),
                            signature);
    }


    //=======================================================================
    //  internal methods
    //=======================================================================

    protected byte[] convertXmlDSig2ASN1Bytes(byte[] xmldsigBytes)
    {
        if (xmldsigBytes.length != 40) {
            throw new IllegalArgumentException(
                    "Invalid XMLDSIG format of DSA signature");
        }

        // algorithm is DSA so each part r and s have 20 bytes
        int rOffset = 20;
        // skip leading zero bytes of r
        int i;
        for (i = 20; i > 0; i--) {
            if (xmldsigBytes[rOffset - i] != 0) {
                break;
            }
        }
        int rLen = i;
        // two's complement: if first byte says this is a negative number
        // we need an extra byte to calculate the value
        if (xmldsigBytes[rOffset - i] < 0) {
            rLen++;
        }

        int sOffset = 40;
        int k;
        for (k = 20; k > 0; k--) {
            if (xmldsigBytes[sOffset - k] != 0) {
                break;
            }
        }
        int sLen = k;
        if (xmldsigBytes[sOffset - k] < 0) {
            sLen++;
        }

        byte[] result = new byte[2 + 2 + rLen + 2 + sLen];
        result[0] = (byte) 0x30; // sequence
        result[1] = (byte) (2 + rLen + 2 + sLen); // length of sequence
        result[2] = (byte) 0x02; // integer
        result[3] = (byte) rLen;
        System.arraycopy(xmldsigBytes, rOffset - i, result,
                         2 + 2 + rLen - i, i);

        result[2 + 2 + rLen] = 0x02; // integer
        result[2 + 2 + rLen + 1] = (byte) sLen;
        System.arraycopy(xmldsigBytes, sOffset - k, result,
                         2 + 2 + rLen + 2 + sLen - k, k);

        return result;
    }
}
