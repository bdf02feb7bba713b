/*
 * Package helper that copies a Vector of XmlCursor nodes, collected by the set and math extension
 * functions, into a new node-set in the same order.
 */
package com.allezo.xml.xslt11.extension.exslt;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;

import java.util.Vector;

abstract class ExsltUtil {

    /**
     * Creates an XNodeSet from XmlCursor objects.
     */
    public static XNodeSet getNodeSet(Vector nodes) {
        int count = nodes.size();
        // Sized to the element count and flagged ORDER_ORDERED without any sorting.
        XMutableNodeSet nodeSet = XNodeSetFactory.create(
                XNodeSet.ORDER_ORDERED, count);
            for (int i = 0; i < count; i++) {
                // Every element must be an XmlCursor, or the cast throws ClassCastException.
                nodeSet.addNode( (XmlCursor) nodes.elementAt(i));
            }
        return nodeSet;
    }
}
