/*
 * Replays the children of a model RootNode as Output events, walking elements depth-first in
 * document order. Unlike the DOM pipe, it keeps no namespace state. Each element carries its own
 * NamespaceDecl, which is passed straight to startElement.
 */
package com.allezo.xml.output.pipe;

import com.allezo.xml.NodeType;
import com.allezo.xml.model.Node;
import com.allezo.xml.model.RootNode;
import com.allezo.xml.name.QName;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.OutputFormat;

import java.io.IOException;

public class Model2OutputPipe
{
    private Output output_;

    public Model2OutputPipe(Output output, OutputFormat format)
    {
        output_ = output;
    }

    public void copy(RootNode root) throws IOException
    {
        // Only the root's children are copied; the root node itself produces no event. The caller
        // ends the document.
        copyChildren(root);
    }

    private void copyNode(Node node)
        throws IOException
    {
        // Types other than these four produce no event.
        switch (node.getType()) {
            case NodeType.ELEMENT:
                copyElement(node); break;
            case NodeType.TEXT:
                output_.addText(node.getValue()); break;
            case NodeType.PROCESSING_INSTRUCTION:
                output_.addProcessingInstruction(node.getName(), node.getValue()); break;
            case NodeType.COMMENT:
                output_.addComment(node.getValue()); break;
        }
    }

    private void copyElement(Node element)
        throws IOException
    {
        QName name = element.getQName();
        String uri = name.getNamespaceUri();
        // The element's own namespace declarations are passed with it, and the CDATA flag is
        // looked up by namespace URI and local name.
        output_.startElement(
            uri,
            name.getName(),
            element.getNamespaceDecl(),
            output_.getOutputFormat().isCDataSectionElement(
                uri,
                name.getLocalName()
            )
        );

        Node[] attributes = element.getAttributes();
        // An element without attributes may return null here, so the loop is guarded.
        if (attributes != null) {
            for (int i = 0, n = attributes.length; i < n; i++) {
                Node attribute = attributes[i];
                output_.addAttribute(attribute.getName(),
                                     attribute.getPrefix(),
                                     attribute.getNamespaceUri(),
                                     attribute.getValue());
            }
        }

        // Children are copied before endElement, so the nesting of start and end events matches
        // the model tree.
        copyChildren(element);
        output_.endElement();
    }

    private void copyChildren(Node node)
        throws IOException
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            copyNode(child);
        }
    }
}
