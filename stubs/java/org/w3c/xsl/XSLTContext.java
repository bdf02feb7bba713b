/*
 * Stand-in for org.w3c.xsl.XSLTContext, the Java binding of the XSLT 1.1 draft, which no
 * package serves: the context that a Java extension function receives as its first parameter.
 * Only the members that com.allezo.xml.xslt11.extension.JavaXsltContext implements.
 */
package org.w3c.xsl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XSLTContext
{
	Node getContextNode();

	int getContextPosition();

	int getContextSize();

	Node getCurrentNode();

	Document getOwnerDocument();

	Object systemProperty(String namespaceURI, String localName);

	String stringValue(Node node);
}
