/*
 * Models an xenc CipherData element with at most one CipherValue child. The child is created on
 * demand by getValue. When reading, it is filled only if the first child element is named
 * CipherValue, and it is written only when present.
 */
package com.allezo.xml.security.encrypt;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;

import java.io.IOException;

/**
 * Represents a &lt;xenc:CipherData&gt; block.
 */
public class CipherData extends EncryptionElement {
    private CipherValue value_;
    
    public String getElementName() {
        return "CipherData";
    }
    
    public CipherValue getValue() {
        if (value_ == null) {
            value_ = new CipherValue();
        }
        return value_;
    }
    
    /**
     * Checks presence without calling getValue, which would create an empty value and turn this
     * true.
     */
    public boolean hasValue() {
        return value_ != null;
    }
    
    public void clearValue() {
        value_ = null;
    }
    
    protected void readContent(EncryptionInput input)
        throws XmlSecurityException, XmlConfigException, IOException
    {
        // Reset first, so rereading an element whose first child is not CipherValue leaves no
        // stale value.
        value_ = null;
        if (input.toFirstChildElement()) {
            if (input.matchName("CipherValue")) {
                value_ = new CipherValue();
                value_.read(input);
            }
            input.toParent();
        }
    }

    protected void writeContent(OutputContext ctx)
        throws IOException, XmlSecurityException
    {
        if (value_ != null) {
            value_.write(ctx);
        }
    }
}
