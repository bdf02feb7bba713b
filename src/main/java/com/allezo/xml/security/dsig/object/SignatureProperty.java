/*
 * Models a ds:SignatureProperty element whose only data kept here is its Target attribute; the
 * element's content is neither read nor written. While reading, readAttributes clears the target,
 * lets the superclass read the attributes, and then reports Target as missing if none was
 * captured. While writing, Target is added after the inherited attributes, and only when it is
 * set.
 */
package com.allezo.xml.security.dsig.object;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlParseException;
import com.allezo.xml.output.Output;
import com.allezo.xml.security.dsig.ReadContext;
import com.allezo.xml.security.dsig.SignatureElement;
import com.allezo.xml.security.dsig.XmlSignatureException;

import java.io.IOException;

/**
 * A distinguished property of an XML signature, as defined by
 * <tt>ds:SignatureProperty</tt>.
 */
public class SignatureProperty extends SignatureElement
{
	public String getElementName()
	{
		return "SignatureProperty";
	}

	public void setTarget(String target)
	{
		target_ = target;
	}
	
	public String getTarget()
	{
		return target_;
	}

	// ************************** Reading methods **************************

	protected void readContent(ReadContext context)
		throws XmlSignatureException, XmlConfigException, IOException
	{
		// The content of a property is not read.
	}

	protected void readAttributes(ReadContext context)
		throws XmlParseException, XmlSignatureException
	{
		// Cleared first so that a Target kept from an earlier read cannot hide a missing one on
		// this element.
		target_ = null;
		super.readAttributes(context);
		if (target_ == null) {
			readAttributeIsMissing("Target");
		}
	}
	
	protected void readAttribute(ReadContext context, String name, String value)
		throws XmlParseException, XmlSignatureException
	{
		// Only Target is captured here; every other attribute name goes to the superclass
		// handling.
		if ("Target".equals(name)) {
			target_ = value;
		}
		else {
			super.readAttribute(context, name, value);
		}
	}
	
	protected boolean readStorePosition()
	{
		return true;
	}
		
	// ************************** Writing methods **************************
	
	protected void writeAttributes(Output output)
		throws IOException
	{
		super.writeAttributes(output);
		// A null target, as on a property built without setTarget, is written with no Target
		// attribute.
		if (target_ != null) {
			output.addAttribute("Target", target_);
		}
	}
	
	protected void writeContent(Output output) throws IOException
	{
	}
	
	private String target_;
}
