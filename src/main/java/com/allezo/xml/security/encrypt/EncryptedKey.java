package com.allezo.xml.security.encrypt;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.XmlSignatureException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.key.KeyInfo;
import com.allezo.xml.security.dsig.key.KeyItem;
import com.allezo.xml.security.dsig.key.KeyName;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * Represents an &lt;xenc:EncryptedKey&gt; block.
 */
public class EncryptedKey extends EncryptedType{
    private String carriedKeyName_;

    /**
     * Utility method to extract an EncryptedKey object from a
     * KeyInfo object.
     * @param info The KeyInfo object.
     * @param name A CarriedKeyName to search for (may be null to
     *        match first EncryptedKey which is present)
     */
    static public EncryptedKey extractEncryptedKey(KeyInfo info, String name) {
        for (int i = 0; i < info.getItemCount(); i++) {
            final KeyItem item = info.getItem(i);
            if (item instanceof EkKeyItem) {
                EncryptedKey encKey = ((EkKeyItem)item).getEncryptedKey();
                if (name == null || name.equals(encKey.getCarriedKeyName())) {
                    return encKey;
                }
            }
        }
        return null;
    }

    public String getElementName() {
        return "EncryptedKey";
    }
    
    /**
     * Convert this encrypted key into an EkKeyItem item object which
     * may be added to a KeyInfo object.
     */
    public KeyItem asKeyItem() {
        return new EkKeyItem();
    }
    
    public String getCarriedKeyName() {
        return carriedKeyName_;
    }

    public void setCarriedKeyName(String name) {
        carriedKeyName_ = name;
    }
    
    public byte[] getDecryptedKeyBytes(EncryptionContext ctx)
        throws XmlSecurityException, GeneralSecurityException
    {
        if (keyInfo_ != null && method_ != null &&
            cipherData_ != null &&
            cipherData_.hasValue())
        {
            // Item type 0 is the key name item
            final KeyName n = (KeyName)keyInfo_.getKeyItemForType(0);
            if (n != null) {
                final Key key = ctx.getKeySelector().getKeyForName(n.getText());
                method_.setKey(key);
                final byte[] cipherBytes = cipherData_.getValue().getBytes();
                return method_.decrypt(ctx, cipherBytes);
            }
        }
        return null;
    }

    protected void readCustomContent(EncryptionInput input) {
        carriedKeyName_ = null;
        if (input.toNextSiblingElement() && input.matchName("CarriedKeyName")) {
            carriedKeyName_ = input.getValue();
        }        
    }

    protected void writeContent(OutputContext ctx)
        throws IOException, XmlSecurityException
    {
        super.writeContent(ctx);
        if (carriedKeyName_ != null) {
            ctx.output.startElement("http://www.w3.org/2001/04/xmlenc#",
                ctx.prefixEncryptElement("CarriedKeyName"));
            ctx.output.addText(carriedKeyName_);
            ctx.output.endElement();
        }
    }

    /**
     * Inner class which extends KeyItem to present this EncryptedKey
     * as a key item.
     */
    private class EkKeyItem extends KeyItem {

        public int getItemType() {
            return 9;
        }
        
        public ReferentType getReferentType() {
            return null;
        }
        
        protected void readContent(ReadContext input)
            throws XmlSignatureException, XmlConfigException, IOException
        {
            // Nothing
        }
        
        public void write(OutputContext ctx, String prefix)
            throws IOException, XmlSecurityException
        {
            EncryptedKey.this.write(ctx); // Outer write method
        }
        
        public void writeTo(Output output) throws IOException {
            try {
                // the prefix the output has for the encryption namespace, if any
                String prefix = output.getNamespacePrefix(ENCRYPTION_URI);
                write(new OutputContext(output, null, "".equals(prefix) ? null : prefix), null);
            }
            catch (XmlSecurityException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        protected void writeContent(Output output)
        {
            // We don't use this
        }
        
        public String getElementName() {
            return null; // We don't use this.
        }
        
        // Custom methods
        
        public EncryptedKey getEncryptedKey() {
            return EncryptedKey.this;
        }
    }
}
