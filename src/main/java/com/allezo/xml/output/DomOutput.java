package com.allezo.xml.output;

import com.allezo.xml.name.NamespaceDecl;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM-output.
 */
public class DomOutput extends Output {

    /**
     * Constructs a DOM output initialized with the unspecified document root node.
     * @param document the root document node
     */
    public DomOutput(Document document) {
        this(document, document);
    }
    
    /**
     * Constructs a DOM output initialized with the unspecified document URI, 
     * document and document root node.
     * @param document the root document node
     * @param resultRoot the result document root node, must be contained in the result document
     */
    public DomOutput(Document document, Node resultRoot) {
        this(new OutputFormat(), document, resultRoot);
    }
    
    /**
     * Constructs a DOM output initialized with the unspecified document root node.
     * @param outputFormat the OutputFormat instance
     * @param document the root document node
     */
    public DomOutput(OutputFormat outputFormat, Document document) {
        this(outputFormat, document, document);
    }
    
    /**
     * Constructs a DOM output initialized with the unspecified document URI, 
     * document and document root node.
     * @param outputFormat the OutputFormat instance
     * @param document the root document node
     * @param resultRoot the result document root node, must be contained in the result document
     */
    public DomOutput(OutputFormat outputFormat, Document document, Node resultRoot) {
        // The output starts at level -1 with resultRoot as the current node. New nodes are
        // appended beneath it.
        super(outputFormat, null);
        document_ = document;
        currentNode_ = resultRoot;
        resultRoot_ = resultRoot;
        level_ = new DomLevel();
        level_.level = -1;
        nsSupport_ = new NamespaceSupport();
    }
    
    /**
     * Return the result document root.
     */
    public Node getResultRoot() {
        return resultRoot_;
    }

    /**
     * Flush any pending namespace declarations and text.
     */
    public void endDocument() {
        flush();
    }
    
    /**
     * Start an element with the given namespace URI and tag name.
     * @param namespaceUri the namespace URI of the element
     * @param tagName the qualified tag name
     * @param context the NamespaceContext instance for the element
     * @param isCDataSectionElement true if the text of the element is added as CDATA sections
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public void startElement(String namespaceUri, String tagName, NamespaceDecl context, boolean isCDataSectionElement) throws IOException{
        // Pending namespace attributes and text belong to the previous node and must be attached
        // before the new element is appended.
        flush();
        // This call comes before the level increases, so the parent's namespace context is passed.
        nsSupport_.startElement(namespaceUri, context, level_.namespaceContext);
        // Namespace attributes are written on the next flush, once every declaration for this
        // element has been added.
        addNamespaceAttributes_ = true;
        level_ = (DomLevel)level_.increase();
        level_.namespaceContext = context;
        level_.isCDataSectionElement = isCDataSectionElement;
        Element newNode = document_.createElementNS(namespaceUri, tagName);      
        currentNode_.appendChild(newNode);
        currentNode_ = newNode;
    }
    
    /**
     * End the element.
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public void endElement() throws IOException {
        // Buffered text must be attached before currentNode_ moves up to the parent.
        flush();
        currentNode_ = currentNode_.getParentNode();
        level_ = (DomLevel)level_.decrease();
        nsSupport_.endElement();
    }
    
    /**
     * Add a namespace declaration to the current node.
     * @param prefix prefix 
     * @param uri the namespace URI
     * @param test if set to true, the namespace is not added, but only
     * checked for validity
     * @exception IOException if an I/O error occurs while writing the 
     * result to disk
     */
    public void addNamespace(String prefix, String uri, boolean test) throws IOException {
        // In test mode, nothing is passed on if the current node is not an element or already has
        // attributes. Otherwise the flag given is the inverse of test.
        if (test) {
            if (currentNode_.getNodeType() != Node.ELEMENT_NODE)
                return; // may throw an exception, if an attribute is declared,
              // but it will be thrown later, when the attribute will be added
            NamedNodeMap attr = currentNode_.getAttributes();
            if (attr.getLength() != 0)    
             return;
        }
        nsSupport_.addDeclaration(prefix, uri, !test);
    }
    
    /**
     * Return namespace prefix for the given URI.  The resulting prefix may 
     * not necessary be identical with the required prefix; the caller is
     * responsible for cheking.
     * @param uri namespace URI
     * @return the namespace prefix declared in the scope, an empty string 
     * if the default namespace has such URI, or null if the requested URI 
     * is not declared in the scope; the returned prefix is "xml", for 
     * "http://www.w3.org/XML/1998/namespace"
     */
    public String getNamespacePrefix(String uri) {
        return nsSupport_.getPrefix(uri);
    }
    
    /**
     * Add an attribute to the current node.
     * @param name local name of the attribute
     * @param prefix the namespace prefix, or null if the attribute has no
     * namespace or has resolved prefix conflict and uses a generated prefix
     * @param uri the namespace URI, or null if the attribute has no
     * namespace
     * @param value the attribute value, or null
     * @exception IOException if an I/O error occurs while writing the result to disk
     */
    public void addAttribute(String name, String prefix, String uri, String value) throws IOException {
        // This throws when the current node is not an element, e.g. the document itself before any
        // startElement.
        if (currentNode_.getNodeType() != Node.ELEMENT_NODE)
            throw new IOException("cannot add an attribute or namespace to node " + currentNode_);
        // A namespaced attribute name may be rewritten by nsSupport_ before it is set.
        if (uri != null)
            name = nsSupport_.adjustAttributeName(name, prefix, uri);
        ((Element)currentNode_).setAttributeNS(uri, name, value);
   }
    
    /**
     * Add a comment to the current node.
     * @param content the text of the comment
     */
    public void addComment(String content) {
        // Buffered text is attached first so it precedes the comment in document order.
        flush();
        currentNode_.appendChild(document_.createComment(content));
    }
    
    /**
     * Add a processing instruction to the current node.
     * @param target the processing instruction target
     * @param data the processing instruction data, or null if none was
     * supplied. The data does not include any whitespace separating it
     * from the target
     */
    public void addProcessingInstruction(String target, String data) {
        // Buffered text is attached first so it precedes the processing instruction.
        flush();
        currentNode_.appendChild(document_.createProcessingInstruction(target, data));
    }
    
    /**
     * Add text to the current element.
     * @param text the text
     */
    public void addText(String text) {
        // Null and empty text are ignored. Consecutive calls merge into a single node on the next
        // flush.
        if (text != null && text.length() > 0) {
            text_.append(text);
        }
    }

   /**
    * DOM text nodes hold raw characters, so unescaped text is handled like any other.
    */
   public void addTextUnescaped(String text) {
       addText(text);
    }
    
//-----------------------------------------------------------------------------
// protected
//-----------------------------------------------------------------------------

    /**
     * Print accumulated text if necessary (prior to start/end element).
     */
    private void flush() {
        // The flag is cleared first so each element's declarations are set only once, as plain
        // attributes named by getName.
        if (addNamespaceAttributes_) {
            addNamespaceAttributes_ = false;
            for (NamespaceSupport.Declaration d = nsSupport_.getElementDeclarations(); d != null; d = d.next)
                ((Element)currentNode_).setAttribute(d.getName(), d.uri);
        }
        if (text_.length() > 0) {
            // All buffered text becomes one CDATA section in a CDATA element, otherwise one text
            // node.
            if (level_.isCDataSectionElement)
                currentNode_.appendChild(document_.createCDATASection(text_.toString()));
            else
                currentNode_.appendChild(document_.createTextNode(text_.toString()));
            text_.setLength(0);
        }
    }
    
    public Output getSubOutput(String namespaceUri, OutputFormat outputFormat) {
        // The sub-output builds into a new document from the same DOM implementation, not into
        // this one.
        Document document = document_.getImplementation().createDocument(null, null, null);
        return new DomOutput(outputFormat, document);
    }
    
    public String getRootPath() {
        return (level_ == null) ? null : level_.getRootPath();
    }
    

//-----------------------------------------------------------------------------
// private
//-----------------------------------------------------------------------------

    private Node resultRoot_;
    private Document document_;
    private Node currentNode_;
    private DomLevel level_;
    private StringBuffer text_ = new StringBuffer();
    private NamespaceSupport nsSupport_;
    private boolean addNamespaceAttributes_;
    
    private static class DomLevel extends ResultLevel {
        public ResultLevel create() {
            return new DomLevel();
        }
        public NamespaceDecl namespaceContext;
        public boolean isCDataSectionElement;
    }

    
}
