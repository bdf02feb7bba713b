/*
 * Holds the copy step shared by Copy and CopyOf for single nodes without children. Each node kind
 * maps to one Output call that carries the node's name and value.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltException;

import java.io.IOException;

/**
 * Base for templates that copy nodes to the output.
 */
public abstract class CopyBase extends Template {
    protected void copySimpleNode(XmlCursor node, Output r)
            throws IOException {
        // The value is read once up front; for a namespace node it is the URI, and for a
        // processing instruction it is its data.
        String value = node.getNodeValue();
        switch (node.getNodeType()) {
            case NodeType.ATTRIBUTE:
                r.addAttribute(node.getNodeName(), node.getNodePrefix(), node.getNodeNamespaceUri(), value);
                break;
            case NodeType.NAMESPACE:
                if (!node.getNodeName().equals("xml")) // the "xml" namespace is not copied
                    r.addNamespace(node.getNodeName(), value, true);
                break;
            case NodeType.TEXT:
                r.addText(value);
                break;
            case NodeType.PROCESSING_INSTRUCTION:
                r.addProcessingInstruction(node.getNodeName(), value);
                break;
            case NodeType.COMMENT:
                r.addComment(value);
                break;
            // Elements and the root need recursive handling that the callers do themselves, so
            // reaching here with either is an error.
            case NodeType.ELEMENT:
            case NodeType.ROOT:
            default:
                throw new XsltException("cannot handle node " + node);
        }
    }
}
