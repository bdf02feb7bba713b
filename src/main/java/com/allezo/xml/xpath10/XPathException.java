package com.allezo.xml.xpath10;

import com.allezo.xml.XmlException;

/**
 * A {@link com.allezo.xml.XmlException XmlException} that indicates
 * an error occurred during the compilation or evaluation of an XPath expression.
 * 
 */
public class XPathException extends XmlException
{
    /**
     * An XPath compilation or evaluation failure with a message only.
     */
    public XPathException(String message) { super(message); }

    /**
     * Keeps the underlying cause for exception chaining.
     */
    public XPathException(String message, Throwable cause) { super(message, cause); }
}
