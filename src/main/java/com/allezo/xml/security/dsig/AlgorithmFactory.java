package com.allezo.xml.security.dsig;

import com.allezo.xml.security.dsig.digest.DigestAlgorithm;
import com.allezo.xml.security.dsig.sign.DsaSignatureAlgorithm;
import com.allezo.xml.security.dsig.sign.HmacSignatureAlgorithm;
import com.allezo.xml.security.dsig.sign.RsaSignatureAlgorithm;
import com.allezo.xml.security.dsig.sign.SignatureAlgorithm;
import com.allezo.xml.security.dsig.transform.Base64Algorithm;
import com.allezo.xml.security.dsig.transform.C14nAlgorithm;
import com.allezo.xml.security.dsig.transform.EnvelopedSigAlgorithm;
import com.allezo.xml.security.dsig.transform.ExclC14nAlgorithm;
import com.allezo.xml.security.dsig.transform.TransformAlgorithm;
import com.allezo.xml.security.dsig.transform.XPathFilteringAlgorithm;
import com.allezo.xml.security.dsig.transform.XsltAlgorithm;

/**
 * A factory to create an algorithm object.
 * This class interprets URIs that identify an algorithm and
 * creates the corresponding algorithm in an XML&nbsp;Signature object structure.
 * You may override methods of this class to support additional or special algorithms.
 */
public class AlgorithmFactory
{
    /**
     * Creates this factory.
     */
    public AlgorithmFactory ()
    {
    }

    protected C14nAlgorithm createPossibleC14nAlgorithm (String uri)
    {
	if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals(uri))
	{
	    return new C14nAlgorithm(false);
	}
	else if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments".equals(uri))
	{
	    return new C14nAlgorithm(true);
	}
	else if ("http://www.w3.org/2001/10/xml-exc-c14n#".equals(uri))
	{
	    return new ExclC14nAlgorithm(false);
	}
	else if ("http://www.w3.org/2001/10/xml-exc-c14n#WithComments".equals(uri))
	{
	    return new ExclC14nAlgorithm(true);
	}
	else
	{
	    return null;
	}
    }

    /**
     * Creates a C14n algorithm for the specified URI.
     * Override this method to support additional or special algorithms.
     * <p>The implementation in this class supports these unparameterized algorithms:
     * <ul>
     * <li><code>http://www.w3.org/TR/2001/REC-xml-c14n-20010315</code> (XML&nbsp;C14N)
     * <li><code>http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments</code> (XML&nbsp;C14N with comments)
     * <li><code>http://www.w3.org/2001/10/xml-exc-c14n#</code> (exclusive&nbsp;C14N)
     * <li><code>http://www.w3.org/2001/10/xml-exc-c14n#WithComments</code> (exclusive&nbsp;C14N with comments)
     * </ul> 
     * @param uri the URI identifying the algorithm
     * @return the created algorithm instance
     * @throws XmlSignatureException no algorithm for this URI exists
     */
    public C14nAlgorithm createC14nAlgorithm (final String uri)
    throws XmlSignatureException
    {
	final C14nAlgorithm c14n = createPossibleC14nAlgorithm(uri);

	if (c14n == null)
	{
	    throw createNotFoundException(uri, "canonicalization");
	}
	else
	{
	    return c14n;
	}
    }

    /**
     * Creates a signature algorithm for the specified URI.
     * Override this method to support additional or special algorithms.
     * <p>The implementation in this class supports these unparameterized algorithms:
     * <ul>
     * <li><code>http://www.w3.org/2000/09/xmldsig#dsa-sha1</code> (DSA+SHA&nbsp;1 signature)
     * <li><code>http://www.w3.org/2000/09/xmldsig#rsa-sha1</code> (RSA+SHA&nbsp;1 signature)
     * <li><code>http://www.w3.org/2000/09/xmldsig#hmac-sha1</code> (HMAC+SHA&nbsp;1 signature)
     * </ul> 
     * @param uri the URI identifying the algorithm
     * @return the created algorithm instance
     * @throws XmlSignatureException no algorithm for this URI exists
     */
    public SignatureAlgorithm createSignatureAlgorithm (String uri)
    throws XmlSignatureException
    {
	if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(uri))
	{
	    return new DsaSignatureAlgorithm();
	}
	else if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(uri))
	{
	    return new RsaSignatureAlgorithm();
	}
	else if ("http://www.w3.org/2000/09/xmldsig#hmac-sha1".equals(uri))
	{
	    return new HmacSignatureAlgorithm();
	}
	else
	{
	    throw createNotFoundException(uri, "signature");
	}
    }

    /**
     * Creates a transform algorithm for the specified URI.
     * Override this method to support additional or special algorithms.
     * <p>The implementation in this class supports these unparameterized algorithms:
     * <ul>
     * <li><code>http://www.w3.org/TR/2001/REC-xml-c14n-20010315</code> (XML&nbsp;C14N)
     * <li><code>http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments</code> (XML&nbsp;C14N with comments)
     * <li><code>http://www.w3.org/2001/10/xml-exc-c14n#</code> (exclusive&nbsp;C14N)
     * <li><code>http://www.w3.org/2001/10/xml-exc-c14n#WithComments</code> (exclusive&nbsp;C14N with comments)
     * <li><code>http://www.w3.org/2000/09/xmldsig#enveloped-signature</code> (enveloped signature)
     * <li><code>http://www.w3.org/TR/1999/REC-xslt-19991116</code> (XSLT)
     * <li><code>http://www.w3.org/2000/09/xmldsig#base64</code> (base64 decoding)
     * <li><code>http://www.w3.org/TR/1999/REC-xpath-19991116</code> (XPath filtering)
     * </ul> 
     * @param uri the URI identifying the algorithm
     * @return the created algorithm instance
     * @throws XmlSignatureException no algorithm for this URI exists
     */
    public TransformAlgorithm createTransformAlgorithm (String uri)
    throws XmlSignatureException
    {
	{
	    TransformAlgorithm c14n = createPossibleC14nAlgorithm(uri);

	    if (c14n != null) return c14n;
	}

	if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(uri))
	{
	    return new EnvelopedSigAlgorithm();
	}
	else if ("http://www.w3.org/TR/1999/REC-xslt-19991116".equals(uri))
	{
	    return new XsltAlgorithm();
	}
	else if (Base64Algorithm.URI.equals(uri))
	{
	    return new Base64Algorithm();
	}
	else if (XPathFilteringAlgorithm.URI.equals(uri))
	{
	    return new XPathFilteringAlgorithm();
	}
	else
	{
	    throw createNotFoundException(uri, "transform");
	}
    }

    /**
     * Creates a digest algorithm for the specified URI.
     * Override this method to support additional or special algorithms.
     * <p>The implementation in this class supports only the SHA&nbsp;1 digest.
     * @param uri the URI identifying the algorithm
     * @return the created algorithm instance
     * @throws XmlSignatureException no algorithm for this URI exists
     */
    public DigestAlgorithm createDigestAlgorithm (String uri)
    throws XmlSignatureException
    {
	if (DigestAlgorithm.SHA1.getUri().equals(uri))
	{
	    return DigestAlgorithm.SHA1;
	}
	else
	{
	    throw createNotFoundException(uri, "digest");
	}
    }

    protected XmlSignatureException createNotFoundException (String uri, String type)
    {
	return new XmlSignatureException("no " + type + " algorithm for '" + uri + "' found");
    }
}
