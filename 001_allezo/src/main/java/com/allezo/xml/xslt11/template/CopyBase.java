package com.allezo.xml.xslt11.template;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltException;

import java.io.IOException;

/**
 * Base for templates that copy nodes to the output.
 */
public abstract class CopyBase extends Template {
    /**
     * Copies a single node that has no children. Elements (0) and documents (3) must be handled by
     * the caller; passing one here throws XsltException.
     */
    protected void copySimpleNode(XmlCursor node, Output r)
            throws IOException {
        String value = node.getNodeValue();
        switch (node.getNodeType()) {
            case 2: // attribute
                r.addAttribute(node.getNodeName(), node.getNodePrefix(), node.getNodeNamespaceUri(), value);
                break;
            case 6: // namespace
                if (!node.getNodeName().equals("xml")) // the "xml" namespace is not copied
                    r.addNamespace(node.getNodeName(), value, true);
                break;
            case 1: // text
                r.addText(value);
                break;
            case 5: // processing instruction
                r.addProcessingInstruction(node.getNodeName(), value);
                break;
            case 4: // comment
                r.addComment(value);
                break;
            case 0:
            case 3:
            default:
                throw new XsltException("cannot handle node " + node);
        }
    }
}
