package com.allezo.xml.security.dsig.object;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.ReferentType;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A reification of the <tt>ds:SignatureProperties</tt> element, essentially
 * an ordered list of {@link SignatureProperty signature properties}.
 */
public class SignatureProperties extends SignatureObject
{
	/**
	 * The name of the <tt>ds:SignatureProperties</tt> element.
	 */
	public static final String NAME = "SignatureProperties";

	/**
	 * Do nothing.
	 */
	public SignatureProperties()
	{
	}
	
	/**
	 * Create properties with the given object as parent.
	 * 
	 * @param wrapper The parent object
	 */
	protected SignatureProperties(SignatureObject wrapper)
	{
		super(wrapper);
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
		return ReferentType.PROPERTIES;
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
	 * Get the number of properties declared.
	 * @return The number of properties declared
	 */
	public int getPropertyCount()
	{
		return properties_.size();
	}

	/**
	 * Get the <tt>index</tt>th property. An index ranging from <i>0</i> to 
	 * [{@link #getPropertyCount propertyCount} - <i>1</i>] may be used.
	 * @param index The index of the property required
	 * @return The specified property
	 */
	public SignatureProperty getProperty(int index)
	{
		return (SignatureProperty) properties_.get(index);
	}

	/**
	 * Add a new property. Properties are kept in the order they
	 * are added.
	 * @param property The property to add
	 */
	public void addProperty(SignatureProperty property)
	{
		property.setParent(this);
		properties_.add(property);
		invalidate();
	}
	
	// ************************** Reading methods **************************
	
	/**
	 * Overrides {@link SignatureObject#readContent} to read all declared
	 * properties.
	 * 
	 * @param context The context from which to get the properties for this
	 *          object.
	 * @throws XmlSignatureException If something is wrong with the element(s) read
	 * @throws XmlConfigException If such an exception occurs while reading a
	 *           property
	 * @throws IOException In case of an error accessing the underlying route to the
	 *           XML source.
	 */
	protected void readContent(ReadContext context)
		throws XmlSignatureException, XmlConfigException, IOException 
	{
		if (context.toFirstChildElement()) {
			do {
				SignatureProperty prop = new SignatureProperty();
				prop.read(context);
				addProperty(prop);
			} while (context.toNextSiblingElement());
			context.toParent();
		}
	}

	// ************************** Writing methods **************************

	protected void writeContent(Output output) throws IOException
	{
		int count = getPropertyCount();
		for (int i = 0; i < count; ++i) {
			getProperty(i).writeTo(output);
		}
	}

	private ArrayList properties_ = new ArrayList();
}
