package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.output.Output;

import java.io.IOException;

/**
 * A method represents an <code>Algorithm</code> identified by its
 * <code>Algorithm</code> attribute.
 * This attribute refers to an algorithm URI that specifies which computation algorithm
 * is used.
 */
public abstract class Method extends SignatureElement
{
    /**
     * Creates an unconnected method.
     */
    public Method () { }

    /**
     * Creates a method with the specified parent element.
     * @param parent the parent
     */
    public Method (SignatureElement parent)
    {
	super(parent);
    }

    /**
     * Returns the <code>Algorithm</code> object defined by the
     * <code>Algorithm</code> attribute.
     * @see #setAlgorithm
     * @return the algorithm this method uses, or null if none is set
     */
    public abstract Algorithm getAlgorithm ();

    /**
     * Sets the <code>Algorithm</code> object identified by <code>uri</code>.
     * @see #getAlgorithm
     * @param factory the factory creating the algorithm
     * @param uri the algorithm URI
     * @throws XmlSignatureException no algorithm for this URI exists
     */
    public abstract void setAlgorithm (AlgorithmFactory factory, String uri)
    throws XmlSignatureException;

    protected abstract void clearAlgorithm ();

    /**
     * Reads attributes.
     * @param ctx the ReadContext
     * @throws XmlParseException an illegal XML structure is parsed
     */
    protected void readAttributes (ReadContext ctx)
    throws XmlParseException, XmlSignatureException
    {
	clearAlgorithm();
	super.readAttributes(ctx);
	if (getAlgorithm() == null) readAttributeIsMissing("Algorithm");
    }

    protected void readAttribute (ReadContext ctx, String name, String value)
    throws XmlParseException, XmlSignatureException
    {
	if ("Algorithm".equals(name))
	{
	    setAlgorithm(ctx.getAlgorithmFactory(), value);
	}
	else
	{
	    super.readAttribute(ctx, name, value);
	}
    }

    protected void readContent (ReadContext ctx)
    throws IOException, XmlConfigException
    {
	final Algorithm algo = getAlgorithm();

	if (algo != null)
	{
	    algo.read(ctx);
	}
	else
	{
	    throw new XmlParseException("no algorithm attribute defined for element " + getElementName());
	}
    }

    protected void writeAttributes (Output out)
    throws IOException
    {
	super.writeAttributes(out);

	final Algorithm algo = getAlgorithm();

	if (algo != null)
	{
	    out.addAttribute("Algorithm", algo.getUri());
	}
	else
	{
	    throw new IOException("method has no algorithm");
	}
    }

    protected void writeContent (Output out)
    throws IOException
    {
	final Algorithm algo = getAlgorithm();

	if (algo != null)
	{
	    algo.writeTo(out);
	}
    }
}
