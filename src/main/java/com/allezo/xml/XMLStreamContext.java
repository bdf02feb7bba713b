package com.allezo.xml;

import com.allezo.xml.tokenizer.XMLTokens;
import com.allezo.xml.xpath.XPathContext;
import com.allezo.xml.xpath.XPathProcessorException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An object of this class is obtained by calling
 * XMLStreamProcessor.tokenize, which operates on the
 * XML buffer supplied to the XMLDocument constructor.
 *
 * Note: the text array returned by XMLDocument.getDocumentTextArray may
 * change asynchronously when any of the methods of this interface are called.
 * This will obviously happen in the case of the insertXMLTextBeforeElement,
 * replaceElementWithXMLText, and deleteElement methods, but may also
 * happen in the task of returning qualifed elements, as valid XML
 * vocabularies are not required to declare all namespaces used in them,
 * and it is possible to use another vocabulary's namespace prefix without
 * actually declaring it.  Since QNames (namespace prefixes) are expanded to
 * return qualified elements, the need may arise to insert information in the
 * existing document in the form of a namespace declaration attribute.
 */
public interface XMLStreamContext {
		/**
		 * These values are single bits (1, 2, 4, 8), so transformInit accepts any combination
		 * joined with |. For example, XML_DECLARATION | COMMENT is 9, which removes the
		 * declaration and all comments, and all four together are 15. deleteGlobal is documented
		 * to take only one of them at a time, so pass it a single constant, not a combination. A
		 * new option must use an unused power of two, such as 16, or combined values can no longer
		 * be told apart.
		 */
		public static final int XML_DECLARATION = 1;
		/**
		 * The value is 2, not 3, so that combining this with XML_DECLARATION cannot be mistaken
		 * for another option.
		 */
		public static final int DOCUMENT_TYPE_DECLARATION = 2;
		/**
		 * This applies to every processing instruction in the document, not only the first one
		 * found.
		 */
		public static final int PI = 4;
		/**
		 * This is the highest bit in use, so a valid combined options value never exceeds 15.
		 */
		public static final int COMMENT = 8;
	
		/**
		 * Returns matching elements from a valid XPath 1.0 expression (array form).
	   *
	   * NOTE: Expressions which result in a node set which are other than a set
	   * of Elements will be processed up to the point where the expression returns 
		 * some other type.  The getElementBySXPath method can return only a single node.
     *
		 * @param xpc a context object containing an XPath expression
		 * @return the first element identified by the specified XPath expression
		 */
		public Node getElementBySimpleXPath(XPathContext xpc) throws IllegalArgumentException, XPathProcessorException;

		/**
		 * Insert the XML text at offset up to length characters of 
		 * text immediately before the given element.
		 *
     * Note: The returned text may be incorporated immediately into 
     * your XMLDocument's text array (which may change asynchronously
     * when calling this method).  Make sure your XMLDocument object has
     * been initialized with a buffer big enough to allow for this.
		 *
		 * @param elem the element before which the text will be inserted
		 * @param xmlText the XML text to be inserted before the given element
		 * @param offset the offset within xmlText of the beginning of the text to insert
		 * @param length the number of characters of xmlText to insert
     *
		 * @exception IllegalArgumentException the value of offset plus length is larger than the string
		 */
		public void insertXMLTextBeforeElement(Element elem, String xmlText, int offset, int length) throws IllegalArgumentException;

		/**
		 * Insert the XML text at offset up to length characters of 
		 * text immediately after the given element.
		 *
     * Note: The returned text may be incorporated immediately into 
     * your XMLDocument's text array (which may change asynchronously
     * when calling this method).  Make sure your XMLDocument object has
     * been initialized with a buffer big enough to allow for this.
		 *
		 * @param elem the element after which the text will be inserted
		 * @param xmlText the XML text to be inserted after the given element
		 * @param offset the offset within xmlText of the beginning of the text to insert
		 * @param length the number of characters of xmlText to insert
     *
		 * @exception IllegalArgumentException the value of offset plus length is larger than the string
		 */
		public void insertXMLTextAfterElement(Element elem, String xmlText, int offset, int length) throws IllegalArgumentException;

		/**
		 * Replace an existing element with some other XML text.
     *
     * Note: The returned text may be incorporated immediately into 
     * your XMLDocument's text array (which may change asynchronously
     * when calling this method).  Make sure your XMLDocument object has
     * been initialized with a buffer big enough to allow for this.
		 *
		 * @param elem the element to be replaced
		 * @param xmlText the XML text that replaces the given element
		 * @param offset the offset within xmlText of the beginning of the text to insert
		 * @param length the number of characters of xmlText to insert
		 *
		 * @exception IllegalArgumentException the value of offset plus length is larger than the string
		 */
		public void replaceElementWithXMLText(Element elem, String xmlText, int offset, int length) throws IllegalArgumentException;

		/**
		 * Delete an element.
		 *
		 * @param elem the element to be deleted
		 */
		public void deleteElement(Element elem);

		/**
		 * Write the XML document to the given output stream.
     *
     * Note: this method may implicitly write to the 
     * XMLDocument's text array asynchronously so it is required that you
     * allocate a buffer larger than the document that you want to write out.
		 *
		 * @param out the output stream to which the document will be written
    	* @exception IOException if an I/O error occurs
		 */
		public void writeXML(OutputStream out) throws IOException;

		/**
		 * Write an existing element to an output stream.
     *
     * Note: this method may implicitly write to the 
     * XMLDocument's text array asynchronously so it is required that you
     * allocate a buffer larger than the document that you want to write out.
		 *
		 * @param out the output stream to which the text will be written
		 * @param elem the element which will be written to the given output stream
    	* @exception IOException if an I/O error occurs
		 */
		public void writeXMLElement(OutputStream out, Element elem) throws IOException;

		/**
		 * Get the enclosing element of the node or null of there is no enclosing
		 * element.
		 *
		 * @param node the node whose enclosing element is returned
		 * @return Element the enclosing element
		 */
		public Element getEnclosingElement (Node node);

		/**
		 * Get the prefix associated with the given namespace.
		 *
		 * @param contextNode the node to start the search from
		 * @param namespace the namespace to find the prefix for
		 * @return String of prefix, null if no prefix is associated with this namespace
		 */
		public String getPrefixByNamespace (Node contextNode, String namespace);

		/**
		 * Get the namespace associated with the given prefix.
		 *
		 * @param contextNode the node to start the search from
		 * @param prefix the prefix to find the namespace for
		 * @return String of associated namespace, null if no namespace is associated with this prefix
		 */
		public String getNamespaceByPrefix (Node contextNode, String prefix);

		/**
		 * Initialize the engine for transformation (i.e., document modification).
		 *
		 * @param options an integer representing a combination of one or more of the
		 * following constants:
		 *
		 * XML_DECLARATION -- removes the XML declaration
		 * DOCUMENT_TYPE_DECLARATION -- removes any document type declaration
		 * PI -- removes all processing instructions
		 * COMMENT -- removes all comments
		 */
		public void transformInit(int options);

		/**
		 * Delete a global element (a declaration that is external to any other
		 * element).
		 *
		 * @param options an integer representing a single global that can be deleted
		 * -OR-
		 *
		 * XML_DECLARATION -- removes the XML declaration
		 * DOCUMENT_TYPE_DECLARATION -- removes any document type declaration
		 * PI -- removes all processing instructions
		 * COMMENT -- removes all comments
		 */
		public void deleteGlobal(int options);

		/**
		 * Get the XMLTokens object that goes with this XMLStreamContext
		 */
		public XMLTokens getXMLTokens();

		/**
		 * Has the XMLDocument associated with this XMLStreamContext
		 * been modified?
		 */
		public boolean isDocumentModified();

		/**
		 * Check if a particular element in the document is modified
		 * (deleted or replaced with XML text)
		 */
		public boolean isElementModified(Element elem);
}
