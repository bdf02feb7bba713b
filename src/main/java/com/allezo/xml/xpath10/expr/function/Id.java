/*
 * Implements the XPath id function, returning the elements whose ID matches any
 * whitespace-separated token in its single argument, which may be of any type. A node-set argument
 * contributes the node value of each member; any other value is converted to one string. Every
 * string is split into tokens, and the private helper looks each one up by moving the context
 * cursor. The cursor position is saved before the lookups and restored after them, and the
 * collected elements are sorted before return.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.object.XObject;

import java.util.StringTokenizer;

/**
 * The <code>id</code> XPath function.
 *
 */
public class Id extends NodeSetFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new FunctionType("id", XObject.TYPE_VARIABLE, 1);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    public int getResultNodeType ( ) { return NodeType.ELEMENT; }


    //**************************************************************************

    public int getContextDependencies ( ) {
        // the context node is used as the lookup cursor
        return Expression.DEP_CONTEXT_NODE | super.getContextDependencies();
    }


    //**************************************************************************

    public XNodeSet toNodeSet ( XPathContext ctxt, int order ) {
        // Each lookup moves the context cursor itself, so its position is pushed here and popped
        // after all lookups, leaving the context where the caller had it.
        XmlCursor node = ctxt.getNode();
        node.pushPosition();
        XMutableNodeSet nodeSet = XNodeSetFactory.create(order);
        XObject arg = arguments_[0].toXObject(ctxt);
        // type 3: the argument is a node-set
        if ( arg.getType() == XObject.TYPE_NODESET ) {
            XNodeSet idSet = arg.toNodeSet();
            for ( int i = 0, sz = idSet.size(); i < sz; i++ ) {
                // One node's value may hold several IDs; for example, "a b" yields two lookups.
                String ids = idSet.getNode(i).getNodeValue();
                toNodeSet(node, ids, nodeSet);
            }
        } else toNodeSet(node, arg.toStringValue(), nodeSet);
        node.popPosition();
        // Lookups add elements in token order, so "b a" finds b before a, and the set is sorted
        // before it is returned.
        nodeSet.sort();
        return nodeSet;
    }

    public void toNodeSet ( XPathContext ctxt, XMutableNodeSet nodeSet ) {
        // Adds every node of this function's own result to the caller's set.
        nodeSet.addNodes(toNodeSet(ctxt));
    }

    private void toNodeSet ( XmlCursor node, String ids, XMutableNodeSet nodeSet ) {
        StringTokenizer st = new StringTokenizer(ids);
        // StringTokenizer splits on spaces, tabs, newlines, carriage returns and form feeds. A
        // token with no matching element adds nothing. addNode receives the cursor while it sits
        // on the element just found.
        while ( st.hasMoreTokens() )
            if ( node.toElementById(st.nextToken()) )
                nodeSet.addNode(node);
    }


}
