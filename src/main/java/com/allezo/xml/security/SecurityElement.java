/*
 * Base for XML signature and encryption elements. It holds an optional id and a cursor position,
 * and declares abstract write methods that subclasses split into attribute and content writing.
 */
package com.allezo.xml.security;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;

import java.io.IOException;

public abstract class SecurityElement {

	public static final String DSIG_URI = "http://www.w3.org/2000/09/xmldsig#";
	public static final String ENCRYPTION_URI = "http://www.w3.org/2001/04/xmlenc#";
	
	private String id_;
	/**
	 * Only subclasses can set the position, through the protected setter.
	 */
	private XmlCursor.Position position_;

	
	public abstract String getElementName();

	public XmlCursor.Position getPosition() {
		return position_;
	}
	
	protected void setPosition(XmlCursor.Position position) {
		position_ = position;
	}

	public String getId() {
		return id_;
	}

	public void setId(String id) {
		id_ = id;
	}


	public abstract void write(OutputContext context) throws IOException, XmlSecurityException;
	public abstract void write(OutputContext context, String namespaceUri) throws IOException, XmlSecurityException;
	protected abstract void writeAttributes(Output output) throws IOException, XmlSecurityException;
	protected abstract void writeContent(OutputContext context) throws IOException, XmlSecurityException;

	/**
	 * Appends the output's root path in parentheses when one is known; for example, "bad value"
	 * with path "/a/b" becomes "bad value (/a/b)". The exception is returned, not thrown, so
	 * callers throw it themselves.
	 */
	protected XmlSecurityException createWriteException(Output output, String msg) {
		String path = output.getRootPath();
		if (path != null) {
			msg += " (" + path + ')';
		}
		return new XmlSecurityException(msg);
	}
	
	
	/**
	 * The id is shown only when set, as in "Signature[id=s1]"; otherwise just the element name is
	 * shown.
	 */
	public String toString() {
		return id_ != null ? getElementName() + "[id=" + id_ + "]" : getElementName();
	}
}
