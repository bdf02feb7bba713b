/*
 * Passes every written byte to the SignatureOutputStream superclass, which feeds the given
 * Signature, and also copies the same bytes to a second OutputStream so the signed data can be
 * inspected. Closing closes both streams, the superclass first.
 */
package com.allezo.xml.security.dsig.sign;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;

/**
 * Send all received bytes also to another OutputStream.
 * 
 */
public class DebugSignatureOutputStream extends SignatureOutputStream {

    public DebugSignatureOutputStream(Signature signature, OutputStream out)
    {
        super(signature);
        out_ = out;
    }

    public void write(int b) throws IOException
    {
        super.write(b);
        out_.write(b);
    }

    public void write(byte b[]) throws IOException
    {
        super.write(b);
        out_.write(b);
    }

    public void write(byte b[], int off, int len) throws IOException
    {
        super.write(b, off, len);
        out_.write(b, off, len);
    }

    public void close() throws IOException
    {
        super.close();
        out_.close();
    }

    private OutputStream out_;
}
