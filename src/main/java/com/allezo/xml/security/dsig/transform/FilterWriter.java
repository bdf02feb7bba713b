/*
 * Base for serializers that walk an XmlCursor subtree and send only the nodes a subclass accepts
 * to an Output. writeCursor saves the cursor position, writes recursively from the current node,
 * ends the document and restores the position. A rejected element's children are still visited, so
 * acceptance is decided node by node, not per subtree. Unless the output is exclusive c14n, each
 * kept element also receives xml: attributes from rejected element ancestors. Each helper that
 * moves the cursor moves it back before returning.
 */
package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.name.QName;
import com.allezo.xml.output.Output;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

abstract class FilterWriter {
    private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";

    /**
     * Returns the serial id of the first node after the cursor's subtree, which is the next
     * sibling or the nearest ancestor's next sibling. The result is Integer.MAX_VALUE if there is
     * none; the method moves the cursor, so callers must restore it.
     */
    public static int getNextNonSubtreeSerialId(XmlCursor cursor) {
        for (;;) {
            if (cursor.toNextSibling()) {
                return cursor.getNodeSerialId();
            }
            if (!cursor.toParent())
                break;
        }
        return Integer.MAX_VALUE;
    }

    public void writeCursor(XmlCursor cursor, Output output) throws IOException {
        cursor.pushPosition();
        try {
            write(cursor, output);
            output.endDocument();
        }
        finally {
            cursor.popPosition();
        }
    }

    protected abstract boolean accept(XmlCursor cursor);

    /**
     * ROOT ignores accept, and node types not listed in the switch are skipped.
     */
    void write(XmlCursor cursor, Output output) throws IOException {
        boolean accept = accept(cursor);
        switch(cursor.getNodeType()) {
        case NodeType.ELEMENT:
            writeElement(cursor, output, accept);
            break;

        case NodeType.TEXT:
            if (accept)
                output.addText(cursor.getNodeValue());
            break;

        case NodeType.ROOT: // container node: only its children are written
            writeChildren(cursor, output);
            break;

        case NodeType.COMMENT:
            if (accept)
                output.addComment(cursor.getNodeValue());
            break;

        case NodeType.PROCESSING_INSTRUCTION:
            if (accept)
                output.addProcessingInstruction(cursor.getNodeName(), cursor.getNodeValue());
            break;

        default:
            break;
        }
    }

    private void writeElement(XmlCursor cursor, Output output, boolean accept) throws IOException {
        if (accept) {
            QName qname = cursor.getNodeQName();
            output.startElement(qname.getNamespaceUri(), qname.getName(), cursor.getNamespaceDecl(), false);
            // Exclusive c14n does not inherit xml: attributes, so only other output methods
            // receive them.
            if (!"c14n-exclusive".equals(output.getOutputFormat().getMethod()))
                writeInheritedXmlAttributes(cursor, output);
            writeAttributes(cursor, output);
        }
        // Children are written even when the element is rejected, so accepted descendants appear
        // without their parent.
        writeChildren(cursor, output);
        if (accept)
            output.endElement();
    }

    /**
     * Writes the xml: attributes that the element inherits from the ancestors left out of the
     * node-set, up to the nearest one written, as inclusive c14n of a document subset does.
     */
    private void writeInheritedXmlAttributes(XmlCursor cursor, Output output) throws IOException {
        // names holds the local names already seen, so nearer ancestors win. For example, if the
        // element has xml:lang and its parent has xml:lang and xml:space, only xml:space is added
        // from the parent.
        Set names = new HashSet();
        // the element's own xml: attributes take precedence
        writeXmlAttributes(cursor, output, names, false);
        cursor.pushPosition();
        try {
            // The climb stops at the first accepted ancestor, which is written itself, or at a
            // non-element such as the root.
            while (cursor.toParent() && cursor.getNodeType() == NodeType.ELEMENT && !accept(cursor)) {
                writeXmlAttributes(cursor, output, names, true);
            }
        }
        finally {
            cursor.popPosition();
        }
    }

    private void writeXmlAttributes(XmlCursor cursor, Output output, Set names, boolean write) throws IOException {
        if (cursor.toNextAttribute()) {
            do {
                QName qname = cursor.getNodeQName();
                // names.add runs before the write check, so the element's own attributes are
                // recorded without being written here.
                if (XML_URI.equals(qname.getNamespaceUri()) && names.add(qname.getLocalName()) && write)
                    output.addAttribute(qname.getName(), qname.getPrefix(), XML_URI, cursor.getNodeValue());
            }
            while (cursor.toNextAttribute());
            // After the last attribute, toParent moves the cursor back to the owning element.
            cursor.toParent();
        }
    }

    private void writeAttributes(XmlCursor cursor, Output output) throws IOException {
        if (cursor.toNextAttribute()) {
            do {
                // Each attribute is filtered by the same accept test as nodes, so for example the
                // signature's attributes are dropped.
                if (accept(cursor)) {
                    QName qname = cursor.getNodeQName();
                    output.addAttribute(qname.getName(), qname.getPrefix(), qname.getNamespaceUri(), cursor.getNodeValue());
                }
            }
            while (cursor.toNextAttribute());
            cursor.toParent();
        }
    }

    private void writeChildren(XmlCursor cursor, Output output) throws IOException {
        if (cursor.toFirstChild()) {
            do {
                write(cursor, output);
            }
            while (cursor.toNextSibling());
            // The move back to the parent lets the caller's sibling loop continue from this node.
            cursor.toParent();
        }
    }
}
