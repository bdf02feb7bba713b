package com.allezo.xml.security.dsig.object;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.Reference;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A reification of the <tt>ds:Manifest</tt> element.
 */
public class Manifest extends SignatureObject
{
	/**
	 * The name of the <tt>ds:Manifest</tt> element.
	 */
	public static final String NAME = "Manifest";

	/**
	 * Do nothing.
	 */
	public Manifest()
	{
	}

	/**
	 * Return the type of element this object refers to, which will be one of:
	 * <ul>
	 * <li>{@link ReferentType#OBJECT ReferentType.OBJECT}
	 * <li>{@link ReferentType#MANIFEST ReferentType.MANIFEST}
	 * <li>{@link ReferentType#SIGNATURE ReferentType.SIGNATURE}
	 * <li>{@link ReferentType#PROPERTIES ReferentType.PROPERTIES}
	 * </ul>
	 * 
	 * @return Which type of element this object is appropriate to reference
	 */
	public ReferentType getReferentType()
	{
		return ReferentType.MANIFEST;
	}

	/**
	 * Return the name of the type of element this object represents. 
	 * @return The element name, without namespace prefix
	 */
	public String getElementName()
	{
		return NAME;
	}
	
	// ************************** Reference methods **************************

	/**
	 * Get the number of references in the manifest.
	 * @return The number of references in the manifest
	 */
	public int getReferenceCount()
	{
		return references_.size();
	}

	/**
	 * Get the <tt>index</tt>th reference. An index ranging from 0 to 
	 * [{@link #getReferenceCount referenceCount} - 1] may be used.
	 * @param index The index of the reference required
	 * @return The specified reference
	 */
	public Reference getReference(int index)
	{
		return (Reference) references_.get(index);
	}

	/**
	 * Return the index of the reference which has <tt>uri</tt> as its
	 * <tt>URI</tt> attribute. This assumes there can be no more than one such
	 * reference in the manifest.
	 * @param uri The URI to match
	 * @return The index of the matching reference, if any, <i>-1</i> otherwise
	 */
	public int getReferenceIndex(String uri)
	{
		for (int i = getReferenceCount() - 1; i >= 0; i--) {
			if (getReference(i).hasUri(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Add a new reference to the manifest. References are kept in the order they
	 * are added.
	 * @param reference The reference to add
	 */
	public void addReference(Reference reference)
	{
		String uri = reference.getUri();
		if (getReferenceIndex(uri) != -1) {
			throw new IllegalArgumentException("already have a reference with uri " + uri);
		}
		addReferenceInternal(reference);
		invalidate();
	}
	
	private void addReferenceInternal(Reference reference)
	{
		reference.setParent(this);
		references_.add(reference);
	}
	
	// ************************** Reading methods **************************

	/**
	 * Overrides {@link SignatureObject#readContent} to read all declared references.
	 * The cursor is expected to be positioned inside the <tt>ds:Manifest</tt>
	 * element, which must have at least one child element.
	 * 
	 * @param context The context from which to get the references for this manifest
	 * @throws XmlSignatureException If something is wrong with the element(s) read
	 * @throws XmlConfigException If an algorithm used in a reference has not
	 *           been configured
	 * @throws IOException In case of an error accessing the underlying route to the
	 *           XML source.
	 */
	protected void readContent(ReadContext context)
		throws XmlSignatureException, XmlConfigException, IOException 
	{
		context.toRequiredFirstChildElement();
		Reference.readReferences(this, context, references_);
		context.toParent();
	}

	// ************************** Writing methods **************************

	/**
	 * Write the content of the <tt>ds:Manifest</tt> element to <tt>output</tt>.
	 * 
	 * @param output where to write the content of the <tt>ds:Manifest</tt>
	 *          to, which must not be null
	 * @throws IOException if such an exception occurs when writing the content
	 *           to <tt>output</tt>.
	 */
	protected void writeContent(Output output) throws IOException
	{
		int count = getReferenceCount();
		for (int i = 0; i < count; ++i) {
			getReference(i).writeTo(output);
		}
	}

	private ArrayList references_ = new ArrayList();
}
