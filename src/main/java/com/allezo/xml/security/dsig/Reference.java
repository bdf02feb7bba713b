package com.allezo.xml.security.dsig;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.data.Data;
import com.allezo.xml.security.dsig.data.DataChain;
import com.allezo.xml.security.dsig.digest.DigestMethod;
import com.allezo.xml.security.dsig.transform.TransformAlgorithm;
import com.allezo.xml.security.dsig.transform.TransformMethod;
import com.allezo.xml.security.dsig.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class representing the <code>Reference</code> element.
 * Each of your input data to a signature is represented by an instance of this class.
 * Each created and added input data will result in an additional <code>Reference</code>
 * element in a signature when the signature is written out.
 */
public class Reference extends SignatureElement
{
    /**
     * Reads all <code>Reference</code> elements from <code>ctx</code>
     * and stores the read references in <code>references</code>.
     * By calling this method successfully, any previous content of <code>references</code>
     * is replaced by the read references.
     *
     * @param signature the parent signature object
     * @param ctx the ReadContext to read from.
     * @param references the list of references to store the read references in
     * @throws IOException if an I/O exception prevented accessing the content
     * @throws XmlSignatureException the structure contains illegal information
     * @throws XmlConfigException this installation cannot host the XML&nbsp;Signature implementation
     */
    public static void readReferences (SignatureElement signature, ReadContext ctx, List references)
    throws XmlSignatureException, XmlConfigException, IOException
    {
	references.clear();

	do
	{
	    final Reference ref = new Reference();
	    ref.read(ctx);
	    ref.setParent(signature);
	    references.add(ref);
	} while (ctx.toNextSiblingElement());
    }

    public Reference ()
    {
	digestMethod_ = new DigestMethod(this);
    }

    public Reference (String uri)
    {
	this();
	uri_ = uri;
    }

    /**
     * Returns "Reference".
     * @return "Reference"
     */
    public String getElementName ()
    {
	return "Reference";
    }

    /**
     * Checks whether this reference has the specified URI.
     * @param uri the URI to check
     * @return true if <code>uri</code> is the URI of this reference
     */
    public boolean hasUri (String uri)
    {
	String ourUri = getUri();
	return ourUri == null ? uri == null : ourUri.equals(uri);
    }

    /**
     * Returns the URI of this reference.
     * If a URI is explicitly set (by setUri), the returned URI equals this URI.
     * If a referent is explicitly set (by setReferent), the return value is an URI to the
     * referred element like &quot;#Introduction&quot;.
     * @see #setUri
     * @see #setReferent
     * @return the URI or null if the URI should be omitted, or if no reference is known
     * @throws IllegalStateException if the referent has no id
     */
    public String getUri ()
    {
	if (element_ != null)
	{
	    final String id = element_.getId();

	    if (id != null)
	    {
		return "#" + id;
	    }
	    else
	    {
		throw new IllegalStateException("the referenced element has no id");
	    }
	}
	else
	{
	    return uri_;
	}
    }

    /**
     * Sets a URI for this reference.
     * The URI may be null if you would like to remove it from the signature.
     * @see #setReferent
     * @param uri the URI to set
     */
    public void setUri (String uri)
    {
	uri_ = uri;
	element_ = null;
    }

    /**
     * Sets a referent element you would like to refer with the URI of this reference,
     * which will be of type &quot;#referentId&quot;.
     * @see #getUri
     * @param referent the signature element to refer with this reference, or null
     *		if this reference should not be automatically adjusted to a specific ID
     * @throws IllegalArgumentException if referent does not have an ID
     */
    public void setReferent (SignatureElement referent)
    {
	if (referent != null && referent.getId() == null)
	{
	    throw new IllegalArgumentException("the element has no id");
	}

	uri_ = null;
	element_ = referent;
    }

    /**
     * Gets the type of this reference if available.
     * @see #setType
     * @return the type URI or null
     */
    public String getType ()
    {
	return type_;
    }

    /**
     * Sets the type of the reference to specify which kind of data it represents.
     * @see #getType
     * @param type the type URI or null if the type should not be present
     */
    public void setType (String type)
    {
	type_ = type;
    }

    /**
     * Sets the type of the reference to specify which kind of data it represents.
     * This is a shortcut for setType(type.getValue()).
     * @see #setType(String)
     * @param type the type of the reference
     */
    public void setType (ReferentType type)
    {
	setType(type == null ? null : type.getValue());
    }

    /**
     * Sets the type of the reference to specify which kind of data it represents.
     * This is a shortcut for setType(referent.getReferentType()).
     * If referent is null, the type attribute will not be present.
     * @see #setType(ReferentType)
     * @param referent the referent whose type is used
     */
    public void setType (Referent referent)
    {
	setType(referent == null ? null : referent.getReferentType());
    }

    /**
     * Returns the number of transform methods.
     * @see #addTransform
     * @return the method count
     */
    public int getTransformCount ()
    {
	return transforms_.size();
    }

    /**
     * Returns the i-th transform method.
     * @see #addTransform
     * @param i the transform index, starting from zero
     * @return the TransformMethod
     * @throws IndexOutOfBoundsException if i is less than zero or greater than the number of methods minus one
     */
    public TransformMethod getTransform (int i)
    {
	return (TransformMethod) transforms_.get(i);
    }

    /**
     * Clears all transforms.
     */
    public void clearTransforms ()
    {
	transforms_.clear();
    }

    /**
     * Adds a transform.
     * The transform is placed behind the ones existing already.
     * @see #getTransform
     * @param m the method
     */
    public void addTransform (TransformMethod m)
    {
	m.setParent(this);
	transforms_.add(m);
	invalidate();
    }

    /**
     * Adds an algorithm wrapped into a new <code>TransformMethod</code>.
     * @see #getTransform
     * @param algo the transform algorithm to apply in this transform
     */
    public void addTransform (TransformAlgorithm algo)
    {
	final TransformMethod m = new TransformMethod();
	m.setTransformAlgorithm(algo);
	addTransform(m);
    }

    /**
     * Removes the specified transform.
     * @see #removeTransform(int)
     * @see #getTransform(int)
     * @see #addTransform
     * @param m the transform to remove
     */
    public void removeTransform (TransformMethod m)
    {
	removeTransform(transforms_.indexOf(m));
    }

    /**
     * Removes the i-th transform method.
     * @see #removeTransform(TransformMethod)
     * @see #addTransform
     * @param i the transform index, starting from zero
     * @throws IndexOutOfBoundsException if i is less than zero or greater than the number of methods minus one
     */
    public void removeTransform (int i)
    {
	transforms_.remove(i);
    }

    /**
     * Returns the digest method for this reference.
     * @return the digest method
     */
    public DigestMethod getDigestMethod ()
    {
	return digestMethod_;
    }

    /**
     * Gets the digest value read from the <code>DigestValue</code> child element.
     * @return the digest value read or null
     */
    public byte[] getDigestValue ()
    {
	return digestValue_;
    }

    /**
     * Returns the base64-encoded digest value as read from the <code>DigestValue</code> element.
     */
    public String getDigestValueString ()
    {
	return digestValueString_;
    }

    protected void readAttributes (ReadContext ctx)
    throws XmlParseException, XmlSignatureException
    {
	uri_ = null;
	type_ = null;
	super.readAttributes(ctx);
    }

    protected void readAttribute (ReadContext ctx, String name, String value)
    throws XmlParseException, XmlSignatureException
    {
	if ("URI".equals(name))
	{
	    uri_ = value;
	}
	else if ("Type".equals(name))
	{
	    type_ = value;
	}
	else
	{
	    super.readAttribute(ctx, name, value);
	}
    }

    protected void readContent (ReadContext ctx)
    throws XmlSignatureException, XmlConfigException, IOException
    {
	ctx.registerReference(this);
	ctx.toRequiredFirstChildElement();

	TransformMethod.readTransforms(ctx, this, transforms_);
	digestMethod_.read(ctx);

	ctx.toRequiredNextSiblingElement("DigestValue");
	digestValueString_ = ctx.getCursor().getNodeValue();
	digestValue_ = Base64.decode(digestValueString_);

	ctx.toParent();
    }

    protected void writeAttributes (Output out)
    throws IOException
    {
	super.writeAttributes(out);

	if (getUri() != null)
	{
	    out.addAttribute("URI", getUri());
	}

	if (type_ != null)
	{
	    out.addAttribute("Type", type_);
	}
    }

    protected void writeContent (Output out)
    throws IOException
    {
	final int n = getTransformCount();

	if (n > 0)
	{
	    out.startElement("http://www.w3.org/2000/09/xmldsig#", "Transforms");

	    for (int i = 0; i < n; i++)
	    {
		getTransform(i).writeTo(out);
	    }

	    out.endElement();
	}

	digestMethod_.writeTo(out);

	out.startElement("http://www.w3.org/2000/09/xmldsig#", "DigestValue");

	if (digestValueString_ != null)
	{
	    out.addTextUnescaped(digestValueString_);
	}

	out.endElement();
    }

    /**
     * Validates a reference comparing the digest value given with the digest value calculated.
     * @param ctx the ProcessContext
     * @return true if the validation is successful, false if the digests differ
     * @throws XmlSignatureException the data cannot be dereferenced,
     *		the algorithm is not supported or failed for other reasons
     */
    public boolean validate (ProcessContext ctx)
    throws XmlSignatureException
    {
	final Data data = dereferenceData(ctx);
	final byte[] digest = calculateDigest(ctx, data);
	return Arrays.equals(digest, digestValue_);
    }

    private Data dereferenceData (ProcessContext ctx)
    throws XmlSignatureException
    {
	Data data = null;
	Exception ex = null;

	try
	{
	    data = ctx.getUriDereferencer().getData(getUri(), ctx.getSigCursor(), element_);
	}
	catch (Exception e)
	{
	    ex = e;
	}

	if (data == null || ex != null)
	{
	    throw new XmlSignatureException("cannot dereference uri \"" + uri_ + '"', ex);
	}

	return data;
    }

    private byte[] calculateDigest (ProcessContext ctx, Data data)
    throws XmlSignatureException
    {
	try
	{
	    for (int i = 0; i < getTransformCount(); i++)
	    {
		data = new DataChain(data, getTransform(i).getTransformAlgorithm());
	    }

	    return digestMethod_.getDigestAlgorithm().digest(ctx, data);
	}
	catch (XmlSignatureException xse)
	{
	    throw xse;
	}
	catch (Exception e)
	{
	    throw new XmlSignatureException("calculate digest failed: " + e, e);
	}
    }

    private String uri_;
    private String type_;
    private SignatureElement element_;

    private DigestMethod digestMethod_;
    private byte[] digestValue_;
    private String digestValueString_;
    private ArrayList transforms_ = new ArrayList(2);
}
