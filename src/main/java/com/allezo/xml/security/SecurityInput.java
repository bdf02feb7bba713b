/*
 * Wraps an XmlCursor to walk and read XML security markup element by element, raising
 * XmlParseException when required structure is missing. Navigation methods move the shared cursor,
 * so getValue and getAttributeValue read whichever node it currently sits on. Attribute and
 * namespace reads step into those nodes and return to the parent, leaving the cursor on the
 * element. Subclasses decide how a bare element name is matched.
 */
package com.allezo.xml.security;

import com.allezo.xml.XmlParseException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.NamespaceDecl;

public abstract class SecurityInput {

	protected XmlCursor cursor_;


	/**
	 * A null cursor is rejected at once, so every method can use cursor_ without checks.
	 */
	public SecurityInput(XmlCursor cursor) {
		if (cursor == null) {
			throw new IllegalArgumentException("cursor is null");
		}
		cursor_ = cursor;
	}

	
	public XmlCursor getCursor() {
		return cursor_;
	}


	public boolean toFirstChildElement() {
		return cursor_.toFirstChild(0);
	}


	public void toRequiredFirstChildElement() throws XmlParseException {
		if (!toFirstChildElement()) {
			throw new XmlParseException("element '" + cursor_.getNodeName() + "' has no content");
		}
	}


	public boolean toNextSiblingElement() {
		return cursor_.toNextSibling(0);
	}


	public void toRequiredNextSiblingElement() throws XmlParseException {
		if (!toNextSiblingElement()) {
			throw new XmlParseException("element '" + cursor_.getNodeName() + "' has no more sibling elements");
		}
	}


	/**
	 * The cursor has already moved when the name check fails; it fails when there is no next
	 * sibling or its name differs.
	 */
	public void toRequiredNextSiblingElement(String elementName) throws XmlParseException {
		toRequiredElement(elementName, cursor_.toNextSibling(0));
	}


	private void toRequiredElement(String elementName, boolean success) throws XmlParseException {
		if (!success || !matchName(elementName)) {
			throw createNotFoundException(elementName);
		}
	}


	public boolean toParent() {
		return cursor_.toParent();
	}


	public abstract boolean matchName(String elementName);


	/**
	 * Both local name and namespace URI must match exactly. The arguments must be non-null because
	 * equals is called on them.
	 */
	public boolean matchName(String elementName, String namespaceUri) {
		return elementName.equals(cursor_.getNodeLocalName()) &&
				namespaceUri.equals(cursor_.getNodeNamespaceUri());
	}


	public abstract void checkName(String elementName) throws XmlParseException;


	public void checkName(String elementName, String namespaceUri) throws XmlParseException {
		if (!matchName(elementName, namespaceUri)) {
			throw createNotFoundException('{' + namespaceUri + '}' + elementName);
		}
	}


	public String getValue() {
		return cursor_.getNodeValue();
	}


	/**
	 * A missing value also ends here, since Integer.parseInt(null) throws NumberFormatException,
	 * giving "not a number: null".
	 */
	public int getIntValue() throws XmlParseException {
		String value = getValue();
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			throw new XmlParseException("not a number: " + value, e);
		}
	}


	/**
	 * Scans attributes in order and keeps the first whose name equals attributeName. It returns
	 * null when none match or the element has no attributes; in that case the cursor never moves.
	 */
	public String getAttributeValue(String attributeName) {
		String value = null;
		if (cursor_.toNextAttribute()) {
			do {
				if (attributeName.equals(cursor_.getNodeName())) {
					value = cursor_.getNodeValue();
					break;
				}
			} while (cursor_.toNextAttribute());
			// Needed after both a match and an exhausted scan, so that the cursor is back on the
			// element.
			cursor_.toParent();
		}
		return value;
	}


	/**
	 * Starts from the built-in XML declaration and adds each namespace node on the current element
	 * in turn, using its local name as the prefix and its value as the URI.
	 */
	public NamespaceDecl getNamespaceDecls() {
		NamespaceDecl decl = NamespaceDecl.XML_NAMESPACE_DECL;
		XmlCursor cursor = getCursor();
		if (cursor.toNextNamespace()) {
			do {
				String prefix = cursor.getNodeLocalName();
				String uri = cursor.getNodeValue();
				decl = decl.add(prefix, uri);
			} while (cursor.toNextNamespace());
			cursor.toParent();
		}
		
		return decl;
	}


	/**
	 * The message names the expected element and the cursor's current node name.
	 */
	private XmlParseException createNotFoundException(String attributeName) {
		return new XmlParseException("element '" + attributeName + "' not found, current node name is " +
				cursor_.getNodeName());
	}


	public void throwAttributeMissingException(String attributeName) throws XmlParseException {
		throwAttributeMissingException(attributeName, cursor_.getNodeLocalName());
	}


	public void throwAttributeMissingException(String attributeName, SecurityElement context)
			throws XmlParseException {
		throwAttributeMissingException(attributeName, context.getElementName());
	}


	/**
	 * Always throws; the message reads, for example, element 'Reference' has no 'URI'-attribute.
	 */
	public void throwAttributeMissingException(String attributeName, String context)
			throws XmlParseException {
		throw new XmlParseException("element '" + context + "' has no '" +
				attributeName + "'-attribute");
	}
}
