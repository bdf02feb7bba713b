/*
 * Maps key strings to ordered node sets for the XSLT key function. Every addNode call comes down
 * to a string: a node-set key value adds the node once under each member's string value, any other
 * value under its string form. getNodeSet then looks a string up.
 */
package com.allezo.xml.xslt11.util;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XEmptyNodeSet;
import com.allezo.xml.xpath10.object.XListNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

import java.util.Hashtable;

/**
 * A map of xpath node sets that match keys
 */
public class KeyMap
{
    public void addNode(XmlCursor node, XObject keyValue)
    {
        if (keyValue.getType() == XObject.TYPE_NODESET) { // node-set
            addNode(node, keyValue.toNodeSet());
        }
        else {
            addNode(node, keyValue.toStringValue());
        }
    }

    public void addNode(XmlCursor node, XNodeSet keyNodeSet)
    {
        final int l = keyNodeSet.size();
        for (int i=0; i<l; ++i) {
            addNode(node, keyNodeSet.toStringValue(i));
        }
    }

    public void addNode(XmlCursor node, String keyValue)
    {
        // The first node for a key creates a new list; later additions skip a node already
        // present, so a key node-set yielding "a" twice stores the node once.
        final XListNodeSet nodeSet = (XListNodeSet)map_.get(keyValue);
        if (nodeSet == null) {
            final XListNodeSet ns = new XListNodeSet(XNodeSet.ORDER_ORDERED, 0);
            ns.addNode(node);
            map_.put(keyValue, ns);
        }
        else {
            if (!nodeSet.contains(node))
                nodeSet.addNode(node);
        }
    }

    public XNodeSet getNodeSet(String keyValue)
    {
        final XNodeSet nodeSet = (XNodeSet)map_.get(keyValue);
        // An unknown key gives the shared empty node set rather than null.
        return (nodeSet == null) ? XEmptyNodeSet.INSTANCE : nodeSet;
    }

    private Hashtable map_  = new Hashtable(10);
}
