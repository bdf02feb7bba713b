package com.allezo.xml.security.dsig.object;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;

/**
 * Provides methods to create {@link SignatureObject} subclasses reified from
 * elements in an XML signature.
 */
public class ObjectFactory
{
	/**
	 * Read a specialised <tt>SignatureObject</tt> subclass from <tt>context</tt>.
	 * 
	 * @param context The main context for reading a signature - the given object 
	 * will read only it's own component elements from this.
	 * @return The <tt>SignatureObject</tt> subclass reified from the XML rooted
	 *         at the object
	 * @throws XmlSignatureException if such an exception occurs during reading
	 * @throws XmlConfigException if an algorithm used in a declared reference
	 * has not been configured
	 * @throws IOException if such an exception occurs during reading from
	 * <tt>context</tt>.
	 */
	public static SignatureObject readObject(ReadContext context)
		throws XmlSignatureException, XmlConfigException, IOException
	{
		// First reify into the base object class
		SignatureObject object = new SignatureObject();
		object.read(context);

		// Then see if it's a Manifest or a SignatureProperties, else just return it
		SignatureObject specialized = null;
		if (context.toFirstChildElement()) {
			if (context.matchName(Manifest.NAME)) {
				specialized = new Manifest();
			}
			else if (context.matchName(SignatureProperties.NAME)) {
				specialized = new SignatureProperties();
			}
			if (specialized != null) {
				// Fill it in
				specialized.read(context);
				// Take over the remaining data
				specialized.setObjectId(object.getId());
				specialized.setMimeType(object.getMimeType());
				specialized.setEncoding(object.getEncoding());
			}
			context.toParent();
		}
		
		if (specialized != null) {
			return specialized;
		}
		else {
			// 	Take objectId from Id on the base object, returned as is
			object.setObjectId(object.getId());
			return object;			
		}
	}
}
