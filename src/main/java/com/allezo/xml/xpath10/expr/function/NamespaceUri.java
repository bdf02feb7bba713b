/*
 * Implements the XPath namespace-uri function. NodeFunction chooses the context node or the node
 * of the optional node-set argument, and this class returns that node's namespace URI from the
 * cursor.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>namespace-uri</code> XPath function.
 *
 */
public class NamespaceUri extends NodeFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new NodeFunctionType("namespace-uri", XObject.TYPE_NODESET);


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    protected String toStringValue ( XPathContext ctxt, XmlCursor node ) {
        // A null node and a null namespace URI both map to the empty string, so the result is
        // never null.
        String s = ( node == null ) ? null : node.getNodeNamespaceUri();
        return ( s == null ) ? "" : s;
    }


}
