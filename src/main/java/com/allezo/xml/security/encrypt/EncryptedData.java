package com.allezo.xml.security.encrypt;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlResult;
import com.allezo.xml.XmlSource;
import com.allezo.xml.cursor.CursorFactory;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFactory;
import com.allezo.xml.output.OutputFormat;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.XmlSecurityException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Represents an &lt;xenc:EncryptedData&gt; block.
 */
public class EncryptedData extends EncryptedType {
    /**
     * &lt;EncryptedData&gt; element contains an element
     */
    public static final String TYPE_ELEMENT =
        "http://www.w3.org/2001/04/xmlenc#Element";

        /**
     * &lt;EncryptedData&gt; element contains content
     */
    public static final String TYPE_CONTENT =
        "http://www.w3.org/2001/04/xmlenc#Content";

    public EncryptedData() {
    }

    /**
     * Get the element name described by this type.
     */
    public String getElementName() {
        return "EncryptedData";
    }

    /**
     * Encrypt plain text data into this object.
     */
    public void encrypt(byte[] plain) 
        throws GeneralSecurityException, XmlSecurityException
    {
        encrypt(null, plain);
    }

    /**
     * Encrypt plain text data into this object.
     */
    public void encrypt(EncryptionContext ctx, byte[] plain)
        throws GeneralSecurityException, XmlSecurityException
    {
        encrypt(ctx, plain, 0, plain.length);
    }

    /**
     * Encrypt plain text data into this object.
     */
    public void encrypt(EncryptionContext ctx, byte[] plain, int offset, int length)
        throws GeneralSecurityException, XmlSecurityException
    {
        if (getMethod() == null) {
            throw new IllegalStateException("no encryption method set");
        }
        if (ctx == null) {
            ctx = new EncryptionContext();
        }
        final byte[] cipher = getMethod().encrypt(ctx, Arrays.copyOfRange(plain, offset, offset + length));
        getCipherData().getValue().setBytes(cipher);
    }

    /**
     * Decrypt into plain text.
     */
    public byte[] decrypt() throws XmlSecurityException, GeneralSecurityException {
        return decrypt(null);
    }

    /**
     * Decrypt into plain text.
     */
    public byte[] decrypt(EncryptionContext ctx)
        throws XmlSecurityException, GeneralSecurityException
    {
        if (cipherData_ == null || !cipherData_.hasValue()) {
            throw new XmlSecurityException("no cipherdata present");
        }
        if (method_ == null) {
            throw new XmlSecurityException("no method defined");
        }
        if (ctx == null) {
            ctx = new EncryptionContext();
        }
        final byte[] cipher = cipherData_.getValue().getBytes();
        method_.setKey(ctx.getKeySelector().getKeyBytes(ctx, keyInfo_));
        return method_.decrypt(ctx, cipher);
    }
    
    /**
     * Create an EncryptedData tree using settings inside
     * the given source.
     * @param source The source of the input document.
     * @exception IOException An IO error occurred.
     * @exception XmlSecurityException Xml Error (such as well-formedness error).
     */
    public void read(XmlSource source)
        throws IOException, XmlConfigException, XmlSecurityException
    {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        XmlCursor c;
        if (source.getData() instanceof XmlCursor) {
            c = (XmlCursor) source.getData();
        }
        else {
            final CursorFactory factory = CursorFactory.newInstance();
            c = factory.createCursor(source);
        }
        final EncryptionInput input = new EncryptionInput(c);
        final XmlCursor.Position p = c.getPosition();
        try {
            input.toRequiredEncryptionDataElement();
            super.read(input);
        }
        finally {
            c.setPosition(p); // Return cursor to start position
        }        
    }

    /**
     * Write this object with default prefixes (&lt;ds:&gt; and &lt;enc:&gt;).
     */
    public void write(XmlResult result) throws IOException, XmlSecurityException {
        write(result, "ds", "enc");
    }   
    
    /**
     * Write into a result object (such as a stream).
     */
    public void write(XmlResult result, String dsigPrefix, String encPrefix)
        throws IOException, XmlSecurityException
    {
        final OutputFormat format = new OutputFormat("xml");
        format.setOmitXmlDeclaration(true);
        format.setIndent(false);
        final Output output = OutputFactory.createOutput(format, result);
        final OutputContext ctx = new OutputContext(output, dsigPrefix, encPrefix);
        try {
            write(ctx);
            output.endDocument();
        }
        finally {
            output.cleanup();
        }
    }
}
