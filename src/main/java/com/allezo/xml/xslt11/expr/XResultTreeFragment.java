package com.allezo.xml.xslt11.expr;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.model.ModelOutput;
import com.allezo.xml.name.QNamePool;
import com.allezo.xml.output.Output;
import com.allezo.xml.output.ResultTreeRecorder;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xslt11.XsltException;

import java.io.IOException;

/**
 * An implementation of the XNodeSet interface.
 */
public class XResultTreeFragment extends XNodeSet
{
    /**
     * The fragment always acts as a one-node set. The recorder is replayed each time the fragment
     * is copied, stringified for the first time, or turned into a node.
     */
    public XResultTreeFragment(QNamePool nodeNamePool, ResultTreeRecorder recorder)
    {
        nodeNamePool_ = nodeNamePool;
        recorder_ = recorder;
    }

    public void copyTo(Output output) throws IOException
    {
        recorder_.writeTo(output);
    }

    /**
     * Returns the number of nodes in this node-set.
     * 
     * @return the number of nodes in this node-set.
     */
    public int size()
    {
        // The fragment counts as its single root node, so the size is always 1 and the set is
        // never empty.
        return 1;
    }

    /**
     * Returns whether this node-set is empty.
     * 
     * @return whether this node-set is empty.
     */
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * Returns the string value of this node-set. The string value of a
     * node-set is defined by the string value of the first node in document
     * order.
     * 
     * @return the string value of this node-set.
     * @see com.allezo.xml.xpath10.expr.StringExpression#toStringValue(XPathContext context)
     */
    public String toStringValue()
    {
        // The string content is taken from the recorder on first use and reused afterwards.
        if (content_ == null)
            content_ = recorder_.getStringContent();
        return content_;
    }

    /**
     * Returns the string value of a node in the node-set.
     * 
     * @param index the index of the node.
     * @return the string value of a node in the node-set.
     */
    public String toStringValue(int index)
    {
        checkIndex(index);
        return toStringValue();
    }

    /**
     * Returns a node in the node-set.
     * 
     * @param index the index of the node.
     * @return a node in the node-set.
     */
    public synchronized XmlCursor getNode(int index)
    {
        checkIndex(index);
        // The node tree is built only on the first request and then returned on every later call.
        // The method is synchronized so concurrent callers don't each build a tree.
        if (node_ == null)
        {
            ModelOutput modelOutput = new ModelOutput(nodeNamePool_);
            try
            {
                recorder_.writeTo(modelOutput);
            }
            catch (IOException e)
            {
                // getNode declares no checked exception, so an IOException from the replay is
                // rethrown wrapped.
                throw new XsltException("unexpected", e);
            }
            // The document must be ended before its root is read.
            modelOutput.endDocument();
            node_ = modelOutput.getDocumentRoot().toCursor();
        }
        return node_;
    }

    private void checkIndex(int index)
    {
        // Index 0 is the only valid index, since the set holds one node.
        if (index != 0)
            throw new IllegalArgumentException("invalid node index: " + index);
    }

    private QNamePool nodeNamePool_;
    private ResultTreeRecorder recorder_;
    private XmlCursor node_;
    private String content_;
}
