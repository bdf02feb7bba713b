/*
 * Replays a W3C DOM tree as a sequence of Output events (start and end element, attribute, text,
 * comment, processing instruction). The events go either into a caller's Output or into a
 * ModelOutput whose document root is returned. copy resets the per-run state and then recurses
 * through copyNode, copyElement and copyChildren in document order. The namespace context is a
 * chain of NamespaceDecl values that copyElement extends with the element's xmlns attributes and
 * restores after its children. Two scratch vectors are shared across the whole recursion, and each
 * element empties them before it descends.
 */
package com.allezo.xml.output.pipe;

import com.allezo.xml.XmlException;
import com.allezo.xml.model.ModelOutput;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.name.NamespaceDecl;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.Output;
import com.allezo.xml.util.DomUtil;

import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Dom2OutputPipe
{
    /**
     * Namespace declarations in scope for the element being copied. It starts at the XML namespace
     * declaration and is restored on leaving each element.
     */
    private NamespaceDecl namespaceDecl_;
    private Output output_;
    /**
     * Scratch buffers reused by every copyElement call. Each is emptied before the element's
     * children are visited, so a child element never sees its parent's attributes.
     */
    private Vector realAttributes_;
    private Vector nsAttributes_;

    public static RootNode getRoot(String baseUri,
                                   Node domNode,
                                   QNamePool nodeNamePool)
    {
        ModelOutput modelOutput = new ModelOutput(null, baseUri, nodeNamePool);
        Dom2OutputPipe pipe = new Dom2OutputPipe(modelOutput);
        try {
            // The document is ended before getDocumentRoot is read; write leaves this step to its
            // caller.
            pipe.copy(domNode);
            modelOutput.endDocument();
        }
        catch (IOException e) {
            // The checked IOException is rethrown unchecked as an XmlException.
            throw new XmlException("unexpected", e);
        }
        return modelOutput.getDocumentRoot();
    }

    /**
     * Copies a DOM node into output, which the caller ends.
     */
    public static void write(Node node, Output output) throws IOException
    {
        new Dom2OutputPipe(output).copy(node);
    }

    public Dom2OutputPipe(Output output)
    {
        output_ = output;
    }

    /**
     * Resets the buffers and the namespace chain on every call, so one pipe can copy several nodes
     * in turn.
     */
    public void copy(Node node) throws IOException
    {
        realAttributes_ = new Vector();
        nsAttributes_ = new Vector();
        namespaceDecl_ = NamespaceDecl.XML_NAMESPACE_DECL;
        copyNode(node);
    }

    private void copyNode(Node node)
        throws DOMException, IOException
    {
        // Node types without a case produce nothing, and an entity reference's children are not
        // visited either.
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                copyElement(node); break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                output_.addText(node.getNodeValue()); break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                output_.addProcessingInstruction(node.getNodeName(), node.getNodeValue()); break;
            case Node.COMMENT_NODE:
                output_.addComment(node.getNodeValue()); break;
            // Document and fragment nodes emit no event of their own; only their children are
            // copied.
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                copyChildren(node); break;
        }
    }

    private void copyElement(Node element)
        throws IOException
    {
        // preserve current namespace context
        NamespaceDecl currentNsContext = namespaceDecl_;

        // first establish new namespace declarations from current element
        NamedNodeMap attributes = element.getAttributes();
        int count = attributes.getLength();
        for (int i = 0; i < count; i++) {
            Node attribute = attributes.item(i);
            if (DomUtil.isNamespaceNode(attribute)) {
                nsAttributes_.addElement(attribute);
            }
            else {
                realAttributes_.addElement(attribute);
            }
        }

        // Declarations are pushed from last to first, so the first xmlns attribute ends up at the
        // head of the chain. A default declaration 'xmlns' has no colon and gets the empty prefix.
        // For 'xmlns:a', the substring from index 6 yields 'a'.
        for (int i = nsAttributes_.size() - 1; i >= 0; i--) {
            Node attribute = (Node)nsAttributes_.elementAt(i);
            String name = attribute.getNodeName();
            int colon = name.indexOf(':');
            // the prefix follows "xmlns:"
            String prefix = (colon == -1 ? "" : name.substring(6));
            String uri = attribute.getNodeValue();
            namespaceDecl_ = namespaceDecl_.add(prefix, uri);
        }
        // Cleared before startElement and before any recursion, because child elements append to
        // the same vector.
        nsAttributes_.removeAllElements();

        // start the element
        String uri = element.getNamespaceURI();
        // The element is started with the extended context. The last argument asks the output
        // format, by namespace URI and local name, whether this element's text is to be written as
        // CDATA.
        output_.startElement(
            uri,
            element.getNodeName(),
            namespaceDecl_,
            output_.getOutputFormat().isCDataSectionElement(
                uri,
                element.getLocalName()
            )
        );

        // now add the real attributes
        int attributeCount = realAttributes_.size();
        for (int i = 0; i < attributeCount; i++) {
            Node attribute = (Node)realAttributes_.elementAt(i);
            output_.addAttribute(attribute.getNodeName(),
                                 attribute.getPrefix(),
                                 attribute.getNamespaceURI(),
                                 attribute.getNodeValue());
        }
        // Emptied before copyChildren so that nested elements start with an empty attribute
        // buffer.
        realAttributes_.removeAllElements();

        // add the element's children
        copyChildren(element);

        // end the element
        output_.endElement();

        // restore namespace context
        namespaceDecl_ = currentNsContext;
    }

    private void copyChildren(Node node)
        throws DOMException, IOException
    {
        // Siblings are walked through getNextSibling, so children are copied in document order,
        // each one depth-first.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            copyNode(child);
        }
    }
}
