package com.allezo.xml.security.dsig.object;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.Referent;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.SignatureElement;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;

/**
 * A reification of the <tt>ds:Object</tt> element. All attributes defined are
 * read, but only two DSIG defined child elements are read:
 * <ul>
 * <li>{@link Manifest ds:Manifest}
 * <li>{@link SignatureProperties ds:SignatureProperties}.
 * </ul>
 * Other child elements are ignored, and such content is not preserved when
 * written back out.
 */
public class SignatureObject extends SignatureElement implements Referent
{
	/**
	 * Create an object with the given parent.
	 * 
	 * @param parent The parent signature element
	 */
	public SignatureObject(SignatureElement parent)
	{
		super(parent);
	}

	/**
	 * Create a (floating) object.
	 * 
	 * @see #SignatureObject(SignatureElement)
	 */
	public SignatureObject()
	{
	}

	/**
	 * Return {@link ReferentType#OBJECT ReferentType.OBJECT}. This is overridden
	 * by subclasses to return some other value.
	 * 
	 * @return The type of element this object refers to
	 */
	public ReferentType getReferentType()
	{
		return ReferentType.OBJECT;
	}

	/**
	 * Return the name of the type of element this object represents. 
	 * @return The element name, without namespace prefix
	 */
	public String getElementName()
	{
		return "Object";
	}
	
	// ************************** Attribute methods **************************

	/**
	 * Return the id attribute of the enclosing <tt>ds:Object</tt> element, or
	 * <tt>null</tt> if there is no id attribute.
	 * 
	 * @return The id attribute of this object
	 */
	public String getObjectId()
	{
		return objectId_;
	}

	/**
	 * Set the id attribute of the enclosing <tt>ds:Object</tt> element. 
	 * Null is permitted to indicate that there is to be no id attribute. For a
	 * plain object the generic id is set as well.
	 * 
	 * @param objectId The id this object must have.
	 */
	public void setObjectId(String objectId)
	{
		objectId_ = objectId;
		if (getReferentType() == ReferentType.OBJECT) {
			super.setId(objectId);
		}
	}
	
	/**
	 * Set the id attribute of this element. For a plain object the object id
	 * is set as well.
	 * 
	 * @param id The id this object must have.
	 */
	public void setId(String id)
	{
		super.setId(id);
		if (getReferentType() == ReferentType.OBJECT) {
			objectId_ = id;
		}
	}

	/**
	 * Return the MIME type of this object, or <tt>null</tt> if there is none
	 * applicable.
	 * @return The MIME type of this object, which is by default <tt>null</tt> 
	 */
	public String getMimeType()
	{
		return mimeType_;
	}
	
	/**
	 * Set the MIME type of this object.
	 * @param mimeType The new MIME type, which may be <tt>null</tt>
	 */
	public void setMimeType(String mimeType)
	{
		mimeType_ = mimeType;
	}

	/**
	 * Return the encoding of this object, or <tt>null</tt> if there is none
	 * applicable.
	 * @return The encoding of this object, which is by default <tt>null</tt> 
	 */
	public String getEncoding()
	{
		return encoding_;
	}
	
	/**
	 * Set the encoding of this object. No admissibility check is performed on
	 * <tt>encoding</tt>.
	 * 
	 * @param encoding The new encoding, which may be <tt>null</tt>.
	 */
	public void setEncoding(String encoding)
	{
		encoding_ = encoding;
	}

	/**
	 * Overriden to read all declared attributes of the
	 * {@link SignatureElement} superclass plus:
	 * <ul>
	 * <li>{@link #setMimeType MimeType} from <tt>MimeType</tt> if present,
	 * <li>{@link #setEncoding Encoding} from <tt>Encoding</tt> if present.
	 * </ul>
	 * 
	 * @param context A {@link ReadContext} to use when reading the
	 *          <tt>ds:Object</tt> element
	 * @throws XmlParseException if such an exception occurs while reading
	 * @throws XmlSignatureException if some other attribute is invalid
	 * @see SignatureElement#readAttributes
	 */
	protected void readAttributes(ReadContext context) 
		throws XmlParseException, XmlSignatureException
	{
		mimeType_ = null;
		encoding_ = null;
		super.readAttributes(context);
	}

	protected void readAttribute(ReadContext context, String local, String value)
		throws XmlParseException, XmlSignatureException
	{
		if ("MimeType".equals(local)) {
			mimeType_ = value;
		}
		else if ("Encoding".equals(local)) {
			encoding_ = value;
		}
		else {
			super.readAttribute(context, local, value);
		}
	}
	
	// ************************** Reading methods **************************

	/**
	 * Overrides {@link SignatureElement#readContent} and is empty, as the
	 * content of a plain object is not read. Subclasses such as
	 * {@link Manifest} and {@link SignatureProperties} read their own content.
	 * 
	 * @param context The context from which to read the content.
	 * @throws XmlSignatureException If something is wrong with the element(s) read
	 */
	protected void readContent(ReadContext context)
		throws XmlParseException, XmlSignatureException, XmlConfigException, IOException 
	{
	}

	// ************************** Writing methods **************************

	/**
	 * Overrides {@link SignatureElement#writeTo} to write the enclosing
	 * <tt>ds:Object</tt> element.
	 * 
	 * @param output where to write the object to, which must not
	 *          be null
	 * @throws IOException if such an exception occurs when writing to
	 * <tt>output</tt>.
	 * @see SignatureElement#writeTo
	 */
	public void writeTo(Output output) throws IOException
	{
		output.startElement("http://www.w3.org/2000/09/xmldsig#", "Object");
		if (objectId_ != null) {
			output.addAttribute("Id", objectId_);
		}
		if (mimeType_ != null) {
			output.addAttribute("MimeType", mimeType_);
		}
		if (encoding_ != null) {
			output.addAttribute("Encoding", encoding_);
		}
		writeContent(output);
		output.endElement();
	}
	
	protected void writeContent(Output output) throws IOException
	{
	
	}
	
	private String mimeType_;
	private String encoding_;
	private String objectId_;
}
