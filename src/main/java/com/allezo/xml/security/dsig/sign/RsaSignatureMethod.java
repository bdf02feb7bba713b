/*
 * Maps the rsa-sha1 algorithm URI to the JCA algorithm SHA1withRSA, which the superclass helper
 * obtains with the given provider; all other behaviour is inherited from SignatureMethod.
 */
package com.allezo.xml.security.dsig.sign;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;

/**
 * A RSA SignatureMethod element.
 * 
 */
public class RsaSignatureMethod extends SignatureMethod {

    public static final String ALGORITHM_URI =
        "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    //=======================================================================
    //  implementation SignatureMethod
    //=======================================================================

    public String getAlgorithmUri()
    {
        return ALGORITHM_URI;
    }

    public String getAlgorithmName()
    {
        return "RSA";
    }

    protected Signature createSignature(Provider provider)
    throws NoSuchAlgorithmException
    {
        return createSignature(provider, "SHA1withRSA");
    }
}
