/*
 * Implements the XPath local-name function. NodeFunction picks the node, either the context node
 * or the node from the optional node-set argument, and this class reads that node's local name
 * through the cursor.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>local-name</code> XPath function.
 *
 */
public class LocalName extends NodeFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new NodeFunctionType("local-name", XObject.TYPE_NODESET);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    protected String toStringValue ( XPathContext ctxt, XmlCursor node ) {
        // A null node and a node whose local name is null both give the empty string, so the
        // result is never null.
        String s = ( node == null ) ? null : node.getNodeLocalName();
        return ( s == null ) ? "" : s;
    }


}
