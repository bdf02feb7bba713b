/*
 * Holds the ciphertext of a CipherValue element in two forms, Base64 text and raw bytes. Each
 * setter keeps one form and discards the other. Each getter derives the missing form from the kept
 * one on first request and caches it.
 */
package com.allezo.xml.security.encrypt;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.util.Base64;

import java.io.IOException;

/**
 * Represents an &lt;xenc:CipherValue&gt; block.
 */
public class CipherValue extends EncryptionElement {
    private String string_;
    private byte[] bytes_;
    
    public String getElementName() {
        return "CipherValue";
    }
    public String getString() {
        if (string_ == null && bytes_ != null) {
            string_ = Base64.encodeBytes(bytes_);
        }
        return string_;
    }
    
    public void setString(String value) {
        string_ = value;
        // Dropping the bytes keeps the two forms from disagreeing, and getBytes decodes this text
        // when asked.
        bytes_ = null;
    }
    
    public byte[] getBytes() {
        if (bytes_ == null && string_ != null) {
            bytes_ = Base64.decode(string_);
        }
        return bytes_;
    }
    
    public void setBytes(byte[] bytes) {
        bytes_ = bytes;
        string_ = null;
    }
    
    protected void readContent(EncryptionInput input)
        throws XmlSecurityException, XmlConfigException, IOException
    {
        // The text is stored as read and is decoded only when getBytes is first called.
        setString(input.getValue());
    }    

    protected void writeContent(OutputContext ctx)
        throws IOException, XmlSecurityException
    {
        // getString encodes the bytes when only bytes were set; with neither form set, no text is
        // added and the element is written empty.
        final String s = getString();
        if (s != null) {
            ctx.output.addTextUnescaped(s);
        }
    }
}
