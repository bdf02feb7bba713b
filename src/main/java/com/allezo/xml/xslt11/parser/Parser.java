package com.allezo.xml.xslt11.parser;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.util.XmlUtil;

import java.util.StringTokenizer;

/*
 * Base class
 */
public abstract class Parser {
    //
    // Members
    //
    protected XsltParseContext context_;
    protected PatternParser patternParser_;

    /**
     * The context comes from the pattern parser, so this parser and the pattern parser always
     * report against one shared context.
     */
    protected Parser(PatternParser patternParser) {
        patternParser_ = patternParser;
        context_ = patternParser_.getXsltParseContext();
    }
    
    /**
     * Updates the xslt parse context to reflect the current element being
     * parsed and returns an attribute iterator if the element node is not null.
     * @param element the element being parsed
     * @param isStylesheetElem whether this is a stylesheet element or not
     * @return an attribute iterator (or null if element is null)
     * @throws XsltParseException
     */
    protected AttributeIterator setCurrentElement(XmlCursor element, boolean isStylesheetElem) throws XsltParseException  {
        // The context is updated even for null, so passing null clears the current element and
        // returns no iterator.
        context_.setCurrentElement(element);
        if(element == null)
            return null;
        return new AttributeIterator(patternParser_, context_, element, isStylesheetElem);
    }
    
    protected AttributeIterator setCurrentElement(XmlCursor element) throws XsltParseException  {
        return setCurrentElement(element, true);
    }
    
    /**
     * returns whether the node is considered to be a stylesheet node
     */
    public boolean isStylesheetNode(XmlCursor node) {
        return context_.isStylesheetNode(node);
    }
    
    /**
     * returns whether the node is a stylesheet element (that is, it is
     * an element AND it is a stylesheet node).
     */
    protected boolean isStylesheetElement(XmlCursor node) {
        // Besides the node type, this also requires that the context counts the node as a
        // stylesheet node.
        return (node.getNodeType() == NodeType.ELEMENT)
            && isStylesheetNode(node);
    }
    
    /**
     * returns whether the node is a stylesheet element with the 
     * correct local name.
     */
    public boolean isStylesheetElement(XmlCursor node, String localName) {
        return isStylesheetElement(node)
            && node.getNodeLocalName().equals(localName);
    }
    
    //
    // Skip forward over comment and processing instruction nodes;
    // returns false if no other node follows
    //
    protected boolean toStylesheetNode(XmlCursor node) {
        do {
            switch(node.getNodeType()) {
            case NodeType.COMMENT:
            case NodeType.PROCESSING_INSTRUCTION:
                // Inside do-while, continue jumps to the loop condition, so a skipped node
                // advances the cursor to its next sibling.
                continue;
            }
            return true;
        } while(node.toNextSibling());
        // All remaining siblings were skipped, so the cursor is left on the last sibling.
        return false;
    }

    //
    // Get a duplicate cursor on the first child node that is neither a
    // comment nor a processing instruction, or null if there is none.
    //
    protected XmlCursor getFirstStylesheetChild(XmlCursor cursor) {
        // Works on a duplicate, so the caller's cursor never moves.
        final XmlCursor child = cursor.duplicate();
        if(child.toFirstChild() && toStylesheetNode(child))
            return child;
        return null;
    }

    //
    // Get a duplicate cursor on the next sibling node that is neither a
    // comment nor a processing instruction, or null if there is none.
    //
    protected XmlCursor getNextStylesheetSibling(XmlCursor cursor) {
        final XmlCursor child = cursor.duplicate();
        if(child.toNextSibling() && toStylesheetNode(child))
            return child;
        return null;
    }

    //
    // Parse an 'exclude-result-prefixes' attribute node value
    //
    protected void parseExcludeResultPrefixes(XmlCursor attribute) throws XsltParseException {
        context_.setCurrentAttribute(attribute);
        // Tokens are split on whitespace. An empty or blank value registers nothing.
        StringTokenizer st = new StringTokenizer(attribute.getNodeValue());
        while(st.hasMoreTokens()) {
            final String prefix = parseNamespacePrefix(st.nextToken());
            context_.setExcludedNamespace(prefix);
        }
        // The current attribute is cleared only on success; an exception from parsing leaves it
        // set for the error report.
        context_.setCurrentAttribute(null);
    }

    //
    // Parse an 'extension-element-prefixes' attribute node value
    //
    protected void parseExtensionElementPrefixes(XmlCursor attribute) throws XsltParseException {
        context_.setCurrentAttribute(attribute);
        StringTokenizer st = new StringTokenizer(attribute.getNodeValue());
        while(st.hasMoreTokens()) {
            final String prefix = parseNamespacePrefix(st.nextToken());
            context_.setExtensionNamespace(prefix);
        }
        context_.setCurrentAttribute(null);
    }

    //
    // Parse a namespace prefix token in an exclude-result-prefixes
    // or extension-element-prefixes attribute declaration
    //
    protected String parseNamespacePrefix(String prefix) {
        // "#default" stands for the default namespace, which is registered under the empty prefix.
        return(prefix.equals("#default") ? "" : prefix);
    }

    //
    // Report a parsing exception
    //
    protected void throwException(String message) throws XsltParseException {
        throw context_.createException(message);
    }
    
    //
    // Report a missing attribute
    //
    protected void reportMissingAttribute(String name) throws XsltParseException {
        throw context_.createException("element has no '" + name + "' attribute");
    }
    
    //
    // Report an invalid child-node
    //
    protected void reportInvalidChild(XmlCursor child, boolean ignoreWhitespaceText) throws XsltParseException {
        // In forwards-compatible mode invalid children are tolerated silently.
        if(context_.processForwardsCompatible())
            return;
        if(ignoreWhitespaceText && child.getNodeType() == NodeType.TEXT) {
            if(XmlUtil.isWhitespaceString(child.getNodeValue()))
                return;
        }
        String childRef = child.getNodeName();
        // Nodes without a name are identified by their value instead.
        if(childRef == null)
            childRef = child.getNodeValue();
        // This moves the caller's cursor to the parent. It happens only just before the throw, so
        // the caller never continues with the moved cursor.
        child.toParent();
        final String parentName = child.getNodeName();
        throw context_.createException("invalid child node '" + childRef + "' for a '" + parentName + "' element");
    }
}
