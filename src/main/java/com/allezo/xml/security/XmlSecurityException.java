/*
 * Checked exception for XML security failures, such as unknown algorithm URIs or errors while
 * writing elements.
 */
package com.allezo.xml.security;

public class XmlSecurityException extends Exception {
    private static final long serialVersionUID = -7467907542950262070L;

    public XmlSecurityException(String message) {
        super(message);
    }


    public XmlSecurityException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Reuses the cause's message, which may be null.
     */
    public XmlSecurityException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
