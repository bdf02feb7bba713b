package com.allezo.xml.xslt11.expr;

import com.allezo.xml.XmlConfigException;
import com.allezo.xml.XmlException;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xslt11.util.CursorCache;

/**
 * An XNodeSet implementation providing a single text node in its string or
 * node form. This class is used for content constructor processing as a
 * temporary container for the string type content before it is converted
 * to a node.
 */
public class XTextContentFragment extends XNodeSet
{
    /**
     * The text is kept as a string. The node form is built only if getNode is called.
     */
    public XTextContentFragment(CursorCache cache, String text)
    {
        cache_ = cache;
        text_ = text;
    }

    /**
     * Returns the number of nodes in this node-set.
     * 
     * @return the number of nodes in this node-set.
     */
    public int size()
    {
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
        // The string value is the text itself, so no node is created for string use.
        return text_;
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
        return text_;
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
        // The node is fetched from the cache once and kept. The method is synchronized so the lazy
        // fill runs once for concurrent callers.
        if (node_ == null)
        {
            try
            {
                node_ = cache_.getTextNodeFragment(text_);
            }
            catch (XmlConfigException e)
            {
                // getNode declares no checked exception, so a configuration error comes back
                // wrapped in XmlException.
                throw new XmlException(e);
            }
        }
        return node_;
    }

    private void checkIndex(int index)
    {
        // Index 0 is the only valid index, since the set holds one text node.
        if (index != 0)
            throw new IllegalArgumentException("invalid node index: " + index);
    }

    private CursorCache cache_;
    private XmlCursor node_;
    private String text_;
}
