/*
 * Shared base for encrypted elements that reads and writes one child order: an optional
 * EncryptionMethod, an optional ds:KeyInfo, a required CipherData, then what a subclass reads in
 * readCustomContent. The KeyInfo and CipherData getters create empty objects on demand, while the
 * method is only set explicitly or by reading. The Type attribute is handled alongside the
 * inherited Id.
 */
package com.allezo.xml.security.encrypt;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.key.KeyInfo;

import java.io.IOException;

/**
 * Represents the abstract &lt;EncryptedType&gt; block.
 */
public abstract class EncryptedType extends EncryptionElement {
    
    protected KeyInfo keyInfo_;
    protected EncryptionMethod method_;
    protected CipherData cipherData_;
    protected String type_; 

    public String getType() {
        return type_;
    }
    
    public void setType(String type) {
        type_ = type;
    }
    
    public EncryptionMethod getMethod() {
        return method_;
    }

    public void setMethod(EncryptionMethod method) {
        method_ = method;
    }
    
    public KeyInfo getKeyInfo() {
        if (keyInfo_ == null) {
            keyInfo_ = new KeyInfo();
        }
        return keyInfo_;
    }

    public CipherData getCipherData() {
        if (cipherData_ == null) {
            cipherData_ = new CipherData();
        }
        return cipherData_;
    }
    
    protected void readContent(EncryptionInput input)
        throws XmlSecurityException, XmlConfigException, IOException
    {
        // All children are reset before parsing, so optional elements missing from this input keep
        // nothing from an earlier read.
        keyInfo_ = null;
        cipherData_ = null;
        method_ = null;
        input.toRequiredFirstChildElement();
        if (input.matchName("EncryptionMethod")) {
            method_ = EncryptionMethodFactory.readMethod(input);
            // After an optional child, a next sibling must exist, because CipherData still has to
            // follow.
            input.toRequiredNextSiblingElement();
        }
        if (input.matchName("KeyInfo",
            "http://www.w3.org/2000/09/xmldsig#"))
        {
            keyInfo_ = new KeyInfo();
            keyInfo_.read(input.getSignatureInput());
            input.toRequiredNextSiblingElement();
        }
        // Must be CipherData
        input.checkName("CipherData");
        getCipherData().read(input);
        //  Give the caller a chance to read extra data.
        readCustomContent(input);
        // Moves the cursor from the children back up to the parent.
        input.toParent();
    }

    protected void readCustomContent(EncryptionInput input) 
        throws XmlSecurityException, XmlConfigException, IOException
    {
        // Do nothing
    }

    protected void readAttributes(EncryptionInput input)
        throws XmlParseException, XmlSecurityException
    {
        // Cleared first, so a missing Type attribute does not keep an old value.
        type_ = null;
        super.readAttributes(input);
    }

    protected void readAttribute(EncryptionInput input, String name,
        String value)
        throws XmlParseException, XmlSecurityException
    {
        if ("Type".equals(name)) {
            type_ = value;
        }
        else {
            super.readAttribute(input, name, value);
        }
    }
    
    protected void writeAttributes(Output output)
        throws IOException, XmlSecurityException
    {
        super.writeAttributes(output);
        if (type_ != null) {
            output.addAttribute("Type", type_);
        }
    }
    
    protected void writeContent(OutputContext ctx)
        throws IOException, XmlSecurityException
    {
        if (method_ != null) {
            method_.write(ctx);
        }
        if (keyInfo_ != null) {
            keyInfo_.write(ctx);
        }
        // Goes through getCipherData, so this sequence ends with a CipherData element even when
        // none was set, possibly empty.
        getCipherData().write(ctx);
    }
}
