package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;

import java.io.IOException;

/**
 * The superclass of all XML&nbsp;Signature algorithms.
 * 
 * Subclasses of this class represent the algorithm implementations of the XML&nbsp;Signature
 * specification.
 * Each subclass is associated with a specific algorithm identified by an URI
 * (see {@link #getUri()}). Algorithms appear as transformations,
 * digest methods or signature methods.
 *
 * <p>Algorithms are embedded in a method object.
 */
public abstract class Algorithm
{
    /**
     * Creates a new algorithm for the specified URI.
     * @param uri the URI identifying the algorithm
     */
    public Algorithm (String uri) { uri_ = uri; }

    /**
     * Returns the URI associated with this algorithm,
     * e.g. http://www.w3.org/2000/09/xmldsig#dsa-sha1 for DSA&nbsp;SHA-1
     * @return the URI
     */
    public String getUri () { return uri_; }

    protected boolean hasParameters () { return false; }

    /**
     * Reads the parameters of this XML&nbsp;Signature algorithm from <code>ctx</code>,
     * if it has any.
     * The cursor is restored afterwards, so that it points to the same node as
     * before calling this method.
     * @param ctx the ReadContext to read from.
     * @throws IOException if an I/O error occurs
     * @throws XmlConfigException the XML&nbsp;parser configuration fails
     */
    public void read (ReadContext ctx)
    throws IOException, XmlConfigException
    {
	if (hasParameters()) {
	    final XmlCursor c = ctx.getCursor();

	    XmlCursor.Position p
			= ctx.getCursor().getPosition();
	    readParameters(ctx);
	    c.setPosition(p);
	}
    }

    protected void readParameters (ReadContext ctx)
    throws IOException, XmlConfigException
    {
	throw new UnsupportedOperationException();
    }

    /**
     * Writes the parameters of this algorithm to <code>out</code>, if it has any.
     * @param out the Output to write to
     * @throws IOException if an I/O error occurs
     */
    public void writeTo (Output out)
    throws IOException
    {
	if (hasParameters()) writeParameters(out);
    }

    protected void writeParameters (Output out)
    throws IOException
    {
	throw new UnsupportedOperationException();
    }

    /**
     * The URI of this algorithm
     */
    private String uri_;
}
