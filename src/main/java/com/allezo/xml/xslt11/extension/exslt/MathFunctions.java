package com.allezo.xml.xslt11.extension.exslt;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XEmptyNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.XsltException;

import java.util.Vector;

public class MathFunctions {
    
    /**
     * Returns the minimum value found in a <code>object</code> that is evaluated
     * as a node-set.
     * @param object An object that represents a node-set
     * @return The minimum value found, or <code>Double.NaN</code> if any of the items
     * does not evaluate to a number or if <code>object</code> is an empty node-set.
     */
    public static double min(XObject object)
            throws XsltException
    {

        // The check comes first, because the loop below would otherwise return positive infinity
        // for an empty set.
        XNodeSet nodeSet = object.toNodeSet();
        if (nodeSet.isEmpty()) {  
            return Double.NaN;  //emptyset
        }
        // Starting at positive infinity lets the first finite value always replace it.
        double min = Double.POSITIVE_INFINITY;
        int count = nodeSet.size();
        for (int i = 0; i < count; i++) {
            double value = nodeSet.toNumberValue(i);
            // One non-numeric node makes the whole result NaN, so scanning stops here.
            if (Double.isNaN(value)) { //NaN
                min = value;
                break;
            }
            if (value < min) {
                min = value;
            }
        }
        return min;
    }


    /**
     * Returns the maximum value found in a <code>object</code> that is evaluated
     * as a node-set.
     * @param object An object that represents a node-set
     * @return The maximum value found, or <code>Double.NaN</code> if any of the items
     * does not evaluate to a number or if <code>object</code> is an empty node-set.
     */
    public static double max(XObject object) 
        throws XsltException
    {

        // The check comes first, because the loop below would otherwise return negative infinity
        // for an empty set.
        XNodeSet nodeSet = object.toNodeSet();
        if (nodeSet.isEmpty()) {
            return Double.NaN;
        }

        // Starting at negative infinity lets the first finite value always replace it.
        double max = Double.NEGATIVE_INFINITY;
        int count = nodeSet.size(); 
        for (int i = 0; i < count; i++) {
            double value = nodeSet.toNumberValue(i);
            // One non-numeric node makes the whole result NaN, so scanning stops here.
            if (Double.isNaN(value)) { //NaN
              max = value;
              break;
            }
            if (value > max) {
                max = value;
            }
        }
        return max;
    }
    
    
    /**
     * Returns  the nodes in a <code>object</code> that is evaluated
     * as a node-set with the lowest numerical value.     
     * @param object An object that represents a node-set
     * @return The node(s) with the lowest numerical value, an empty node-set if
     *    any of the items in the set is not a number or if <code>object</code> 
     *    is an empty node-set.
     */
    public static XObject lowest(XObject object) 
            throws XsltException
    {

        // An empty input leaves lowestNodes empty, so the result is an empty node-set.
        XNodeSet nodeSet = object.toNodeSet();
        Vector lowestNodes = new Vector();
        double lowestValue = Double.POSITIVE_INFINITY;
        double value;
        int count = nodeSet.size(); 
        for (int i = 0; i < count; i++) {
            XmlCursor node = nodeSet.getNode(i);
            // Each node's string value is parsed as a number here, not converted through the
            // node-set.
            value = XString.toNumberValue(node.getNodeValue());
            if (Double.isNaN(value)) {
                // A single non-numeric node discards everything collected so far.
                return XEmptyNodeSet.INSTANCE;
            }
            // Ties are all kept, in the input set's order; a strictly lower value restarts the
            // list.
            if (value == lowestValue) {
                lowestNodes.addElement(node);                
            } else if (value < lowestValue) {
                lowestValue = value;
                lowestNodes.removeAllElements();
                lowestNodes.addElement(node);
            }
        }
        return ExsltUtil.getNodeSet(lowestNodes);
    }


    /**
     * Returns  the nodes in a <code>object</code> that is evaluated
     * as a node-set with the highest numerical value.     
     * @param object An object that represents a node-set
     * @return The node(s) with the highest numerical value, an empty node-set if
     *   any of the items in the set is not a number or if <code>object</code>
     *   is an empty node-set.
     */
    public static XObject highest(XObject object)
            throws XsltException
    {

        // An empty input leaves hiNodes empty, so the result is an empty node-set.
        XNodeSet nodeSet = object.toNodeSet();
        Vector hiNodes = new Vector();
        double hiValue = Double.NEGATIVE_INFINITY;
        double value;
        int count = nodeSet.size();
        for (int i = 0; i < count; i++) {
            XmlCursor node = nodeSet.getNode(i);
            value = XString.toNumberValue(node.getNodeValue());
            // A single non-numeric node discards everything collected so far.
            if (Double.isNaN(value)) {
                return XEmptyNodeSet.INSTANCE;
            }
            // Ties are all kept, in the input set's order; a strictly higher value restarts the
            // list.
            if (value == hiValue) {
                hiNodes.addElement(node); 
            } else if (value > hiValue) {
                hiValue = value;
                hiNodes.removeAllElements();
                hiNodes.addElement(node);
            }        
        }
        return ExsltUtil.getNodeSet(hiNodes);
    }    
}
