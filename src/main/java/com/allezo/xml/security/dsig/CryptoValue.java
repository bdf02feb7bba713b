/*
 * Holds a binary cryptographic value that can be set either as Base64 text or as bytes. The other
 * form is computed on first request and then cached. Reading takes the element text as the string
 * form. Writing emits the string form, or nothing when neither form is set.
 */
package com.allezo.xml.security.dsig;

import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.util.Base64;

import java.io.IOException;

public abstract class CryptoValue extends SignatureElement {

    private String string_;
    private byte[] bytes_;

    public String getString() {
        if (string_ == null && bytes_ != null) {
            string_ = Base64.encodeBytes(bytes_);
        }
        return string_;
    }

    /**
     * Setting one form clears the other, so a cached conversion never goes stale.
     */
    public void setString(String string) {
        string_ = string;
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

    @Override
    protected void readContent(ReadContext input) {
        setString(input.getValue());
    }

    @Override
    protected void writeContent(Output output) throws IOException {
        String string = getString();
        if (string != null) {
            output.addTextUnescaped(string);
        }
    }
}
