/*
 * Implements the set extension functions: each converts its arguments with toNodeSet, scans the
 * first set by index and tests its nodes against the second set. Results are gathered in a Vector
 * in the first set's order and wrapped by ExsltUtil.getNodeSet, while leading and trailing copy an
 * index range directly. Several shortcuts return an input set itself or the shared
 * XEmptyNodeSet.INSTANCE instead of a new set.
 */
package com.allezo.xml.xslt11.extension.exslt;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.object.XEmptyNodeSet;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltException;

import java.util.Vector;

public class SetFunctions {

    /**
     * Returns the nodes which are in <code>object1</code> but not in <code>object2</code>.
     */
    public static XObject difference(XObject object1, XObject object2) 
        throws XsltException
    {
        XNodeSet nodeSet1 = object1.toNodeSet();
        XNodeSet nodeSet2 = object2.toNodeSet();        
        
        int count1 = nodeSet1.size();
        int count2 = nodeSet2.size();
        
        // Nothing to remove, so the first set itself is returned.
        if (count2 == 0) {
            return nodeSet1;
        }
        
        Vector resultNodes = new Vector();
        // The nested scan costs count1 times count2 comparisons; membership here uses
        // XmlCursor.equals, while intersection and hasSameNode use contains.
        for (int i = 0; i < count1; i++) {
            XmlCursor node1 = nodeSet1.getNode(i);
            boolean need = true;
            for (int j = 0; j < count2; j++) {
                XmlCursor node2 = nodeSet2.getNode(j);
                if (node1.equals(node2)) {
                    need = false;
                    break;
                }
            }
            if (need) {
                resultNodes.addElement(node1);
            }
        }
        return ExsltUtil.getNodeSet(resultNodes);
    }


    /**
     * Keeps the nodes of the first set that the second set contains, in the first set's order.
     */
    public static XObject intersection(XObject object1, XObject object2) 
        throws XsltException
    {
        XNodeSet nodeSet1 = object1.toNodeSet();
        XNodeSet nodeSet2 = object2.toNodeSet();
    
        int count1 = nodeSet1.size();
        int count2 = nodeSet2.size();
        
        // An empty operand makes the result empty, so the scan is skipped.
        if (count1 == 0 || count2 == 0) {  
            return XEmptyNodeSet.INSTANCE;
        }
        
        Vector resultNodes = new Vector();
        for (int i = 0; i < count1; i++) {
            XmlCursor node1 = nodeSet1.getNode(i);
            if (nodeSet2.contains(node1)) {
                resultNodes.addElement(node1);
            }
        }
        return ExsltUtil.getNodeSet(resultNodes);
    }


    public static XObject distinct(XObject object) 
        throws XsltException
    {
        XNodeSet nodeSet1 = object.toNodeSet();
        int count = nodeSet1.size();
        // values holds the string value of each kept node, in step with resultNodes.
        Vector values = new Vector(count);
        Vector resultNodes = new Vector(count);

        for (int i = 0; i < count; i++) {
            XmlCursor node = nodeSet1.getNode(i);
            String value = node.getNodeValue();
            // Only the first node with a given string value is kept, e.g. values 'a','b','a' keep
            // the first two nodes; Vector.contains is linear, so the pass is quadratic.
            if (!values.contains(value)) {
                resultNodes.addElement(node); 
                values.addElement(value);
            }
        }
        return ExsltUtil.getNodeSet(resultNodes);
    }


    /**
     * True at the first node of the first set that the second set contains; false when either set
     * is empty.
     */
    public static boolean hasSameNode(XObject object1, XObject object2)
        throws XsltException
    {
        XNodeSet nodeSet1 = object1.toNodeSet();
        XNodeSet nodeSet2 = object2.toNodeSet();
            
        int count1 = nodeSet1.size();
        for (int i = 0; i < count1; i++) {
            XmlCursor node = nodeSet1.getNode(i);
            if (nodeSet2.contains(node)) {
                return true;
            }
        }
        return false;
    }


    public static XObject leading(XObject object1, XObject object2) 
        throws XsltException
    {
        XNodeSet nodeSet1 = object1.toNodeSet();
        XNodeSet nodeSet2 = object2.toNodeSet();  
      
        int count = nodeSet2.size();
        if (count == 0) {
            return nodeSet1;
        }
        
        // Only the first node of the second set serves as the boundary.
        XmlCursor node1 = nodeSet2.getNode(0);
        int idx = nodeSet1.indexOf(node1);
        // indexOf gives -1 when the boundary is absent and 0 when nothing precedes it.
        if (idx <= 0) {
            //The node is either not in the node-set or is its first node
            return XEmptyNodeSet.INSTANCE;
        }
        
        // Copies indexes 0 to idx-1; e.g. [a,b,c,d] with boundary c gives idx 2 and the result
        // [a,b].
        XMutableNodeSet resultSet = XNodeSetFactory.create(
                XNodeSet.ORDER_ORDERED, idx);
        for (int i = 0; i < idx; i++) {
            resultSet.addNode(nodeSet1.getNode(i));
        }        
        return resultSet;
    }
    
    
    public static XObject trailing(XObject object1, XObject object2)
        throws XsltException
    {
        XNodeSet nodeSet1 = object1.toNodeSet();
        XNodeSet nodeSet2 = object2.toNodeSet();  
        
        
        int count = nodeSet2.size();
        if (count == 0) {
            return nodeSet1;
        }
        
        int count1 = nodeSet1.size();
        XmlCursor node1 = nodeSet2.getNode(0);
        int idx = nodeSet1.indexOf(node1);
        if (idx == -1 || idx == count1-1) { 
            //The node is either not in the node-set or is its
            //last node, so nothing trails it.
            return XEmptyNodeSet.INSTANCE;
        } 
        
        // Copies indexes idx+1 to count1-1, count1-idx-1 nodes; e.g. [a,b,c,d] with boundary b
        // gives idx 1 and [c,d].
        XMutableNodeSet resultSet = XNodeSetFactory.create(
                XNodeSet.ORDER_ORDERED, count1-idx-1);
        for (int i = idx+1; i < count1; i++) {
            resultSet.addNode(nodeSet1.getNode(i));
        }
        return resultSet;
    }
}
