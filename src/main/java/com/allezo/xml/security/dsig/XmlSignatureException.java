/*
 * A subtype of XmlSecurityException, so catching that type also catches this one; each constructor
 * passes its message, cause or both straight to the superclass.
 */
package com.allezo.xml.security.dsig;

import com.allezo.xml.security.XmlSecurityException;

/**
 * An error in reading, processing or validating an XML&nbsp;Signature.
 */
public class XmlSignatureException extends XmlSecurityException {

    public XmlSignatureException(String message) {
        super(message);
    }

    public XmlSignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlSignatureException(Throwable cause) {
        super(cause);
    }
}
