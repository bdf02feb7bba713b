/*
 * Handles the hmac-sha1 SignatureMethod element: it reads and writes the optional HMACOutputLength
 * child and builds an HmacSha1Signature that carries that length and the secret key. The
 * provider-only createSignature variant throws, so signatures are created through the variant that
 * takes the key.
 */
package com.allezo.xml.security.dsig.sign;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.SignatureInput;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;

/**
 * A HMAC SignatureMethod element.
 * 
 */
public class HmacSignatureMethod extends SignatureMethod {
    public static final String ALGORITHM_URI =
        "http://www.w3.org/2000/09/xmldsig#hmac-sha1";

    //=======================================================================
    //  implementation SignatureMethod
    //=======================================================================

    public String getAlgorithmUri()
    {
        return ALGORITHM_URI;
    }

    public String getAlgorithmName()
    {
        return "HMAC-SHA1";
    }

    public Integer getOutputLength()
    {
        return outputLength_;
    }

    protected Signature createSignature(Provider provider, Key key,
                                        boolean verify)
    throws NoSuchAlgorithmException, InvalidKeyException,
           XmlSecurityException
    {
        Signature signature = new HmacSha1Signature(outputLength_,
                                                    provider,
                                                    key);
        // The HMAC signature ignores these keys, but java.security.Signature rejects update, sign
        // and verify calls until one of the init methods has put it into the matching state.
        if (verify) {
            signature.initVerify((PublicKey) null);
        } else {
            signature.initSign((PrivateKey) null);
        }
        return signature;
    }

    protected Signature createSignature(Provider provider)
    throws NoSuchAlgorithmException
    {
        throw new UnsupportedOperationException(); 
    }

    protected void readContent(SignatureInput input)
    throws IOException, XmlConfigException
    {
        // Resetting first means an element without the child gives full-length output rather than
        // a value left over from an earlier read.
        outputLength_ = null;

        if (input.toFirstChildElement()) {
            input.matchName("HMACOutputLength");
            String sValue = input.getValue();
            try {
                outputLength_ = new Integer(Integer.parseInt(sValue));
            } catch (NumberFormatException nfe) {
                throw new XmlParseException(
                        "value '" + sValue + "' of HMACOutputLength is not an integer");
            }
            // The limit is in bits; a value of 80 gives a 10-byte MAC in HmacSha1Signature.
            if (outputLength_.intValue() < 80) {
                throw new XmlParseException(
                        "value '" + sValue + "' of HMACOutputLength is below the minimum of 80 bits");
            }
            // Moves back to the SignatureMethod element after reading the child.
            input.toParent();
        }
    }

    protected void writeContent(OutputContext oc)
    throws IOException
    {
        // Writes the child only when a length is set, mirroring readContent.
        if (outputLength_ != null) {
            oc.output.startElement("http://www.w3.org/2000/09/xmldsig#",
                                   oc.prefixDSigElement("HMACOutputLength"));
            oc.output.addTextUnescaped(outputLength_.toString());
            oc.output.endElement();
        }
    }

    private Integer outputLength_;
}
