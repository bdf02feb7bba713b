package com.allezo.xml.xpath;

/**
 * This class provides the context upon which an XPath operation acts.
 * It holds the attribute name, value and namespace and the element name
 * and namespace to match against.
 */
public class XPathContext {

	// Frees the native token information held in tokenInfo.
	private static native void jFree(int []tokenInfo);

	/**
	 * This is the exact expression.
	 */
	public String exp;
	/**
	 * Working data on the resultant matches. This data should not be
	 * accessed by the user.
	 */
	public int []tokenInfo=new int[7];
	/**
	 * Global attribute name.
	 */
	public String attrName;
	/**
	 * Global attribute namespace.
	 */
	public String attrNamespace;
	/**
	 * Global Attribute value string.
	 */
	public String attrValue;
	/**
	 * Global element name.
	 */
	public String elementName;
	/**
	 * Global element namespace.
	 */
	public String elementNamespace;
	 
	/**
	 * Creates a context with the following parameters.
	 * @param attrName specific attribute name.
	 * @param attrValue specific attribute value.
	 * @param attrNamespace specific namespace value for the attribute.
	 * @param elementName specific element tag name.
	 * @param elementNamespace specific namespace value for the element.
	 */
	public XPathContext(String attrName,String attrValue,
						String attrNamespace,String elementName, 
						String elementNamespace)
	{

		this.attrName=attrName;
		this.attrNamespace=attrNamespace;
		this.attrValue=attrValue;
		this.elementName=elementName;
		this.elementNamespace=elementNamespace;
		// Slot 0 tells whether native token data is held. 0 means nothing is held, so release()
		// does nothing until a lookup fills it.
		this.tokenInfo[0]=0;
	}
	
	/**
	 * Overrides finalize to release any owned resources.
	 * This frees the token structure stored in the context.
	 */
	public void finalize() {
		// Lets the garbage collector free native data the caller never released.
		release();
	}

	/**
	 * This function lets the user release the tokenInfo structure without
	 * having to call finalize.
	 */
	public void release() {
		// A value of -1 has nothing to free and is just reset to 0. Any other non-zero value is
		// handed to jFree. After the reset to 0, calling release() again does nothing.
		if (tokenInfo[0]!=0) { 
			if (tokenInfo[0]!= -1) 
				jFree(tokenInfo);
			else tokenInfo[0]=0;
		}		

	}
}
