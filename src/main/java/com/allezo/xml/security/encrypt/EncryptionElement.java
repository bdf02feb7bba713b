package com.allezo.xml.security.encrypt;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.OutputContext;
import com.allezo.xml.security.SecurityElement;
import com.allezo.xml.security.XmlSecurityException;

import java.io.IOException;

/**
 * Base class for encryption elements
 */
public abstract class EncryptionElement extends SecurityElement{

    /**
     * Read this object from a given cursor input.
     * @param input The cursor holding the element.
     * @exception IOException An IO error occurred.
     * @exception XmlSecurityException Xml Error (such as well-formedness error).
     */
    public final void read(EncryptionInput input)
        throws XmlSecurityException, XmlConfigException, IOException
    {
        read(input, getElementName());
    }

    /**
     * Read this object from a given cursor input.
     * @param input The cursor holding the element.
     * @param localName The local name of the element
     * @exception IOException An IO error occurred.
     * @exception XmlSecurityException Xml Error (such as well-formedness error).
     */
    public void read(EncryptionInput input, String localName)
        throws XmlSecurityException, XmlConfigException, IOException
    {
        input.checkName(localName);
        readAttributes(input);
        if (readStorePosition()) { // e.g. has an ID
            setPosition(input.getCursor().getPosition()); 
        }
        readContent(input);
    }

    /**
     * Read attributes for this object from a given cursor input.
     * By default this method sets the Id property value to null
     * and then applies each attribute to the object by calling
     * <code>readAttribute(input, name, value)</code>. An element
     * with an Id is registered with the input.
     * @param input <code>EncryptionInput</code> instance
     * @exception XmlParseException if the attribute value is invalid
     * @exception XmlSecurityException Xml Error (such as well-formedness error).
     */
    protected void readAttributes(EncryptionInput input)
        throws XmlParseException, XmlSecurityException
    {
        setId(null);
        XmlCursor c = input.getCursor();
        if (c.toNextAttribute()) {
            do {
                readAttribute(input, c.getNodeName(), c.getNodeValue());
            }
            while (c.toNextAttribute());
            c.toParent();
        }
        if (getId() != null) {
            input.registerIdElement(this);
        }
    }

    /**
     * Read the attribute data of a cursor representing one of the
     * attributes in an encryption XML element. By default this method will
     * check for <code>Id</code> attribute values.
     * @param input <code>EncryptionInput</code>
     * @param name The local name of the attribute.
     * @param value The value of the attribute.
     * @exception XmlParseException if the attribute value is invalid
     * @exception XmlSecurityException if another error in the document is detected
     */
    protected void readAttribute(EncryptionInput input, String name, String value)
        throws XmlSecurityException, XmlParseException
    {
        if ("Id".equals(name)) {
            setId(value);
        }
    }

    /**
     * Check if this element should store the position of itself
     * in the XML source document. By default this will return true if
     * the object has an Id.
     * @see #setPosition(XmlCursor.Position)
     * @return True if the position is required to be stored
     */
    protected boolean readStorePosition() {
        return getId() != null;
    }
    
    /**
     * Subclasses  must implement this method to read the element body
     * content from a cursor input.
     */
    protected abstract void readContent(EncryptionInput input)
        throws XmlSecurityException, XmlConfigException, IOException;


    /**
     * Write this type to the given output
     */
    public final void write(OutputContext ctx)
        throws IOException, XmlSecurityException
    {
        write(ctx, ctx.prefixEncryptElement(getElementName()));
    }

    /**
     * Write this type to the given output using the given name of the
     * element.
     */
    public void write(OutputContext ctx, String name)
        throws IOException, XmlSecurityException
    {
        ctx.output.startElement("http://www.w3.org/2001/04/xmlenc#", name, ctx.getEncryptNsDecl(), false);
        writeAttributes(ctx.output);
        writeContent(ctx);
        ctx.output.endElement();
    }
    
    protected void writeAttributes(Output output) 
        throws IOException, XmlSecurityException
    {
        if (getId() != null) {
            output.addAttribute("Id", getId());
        }
    }

    /**
     * Subclasses  must implement this method to write element body
     * content.
     */
    protected abstract void writeContent(OutputContext ctx)
        throws IOException, XmlSecurityException;


}
