/*
 * Implements the XPath name function. NodeFunction supplies either the context node or the node
 * selected by the optional node-set argument, and this class reports that node's name as returned
 * by the cursor's getNodeName.
 */
package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.object.XObject;

/**
 * The <code>name</code> XPath function.
 *
 */
public class Name extends NodeFunction {


    //**************************************************************************

    /**
     * The <code>FunctionType</code> instance defining this function.
     *
     */
    public static final FunctionType TYPE = new NodeFunctionType("name", XObject.TYPE_NODESET);


    //**************************************************************************

    public static final String NAME = "name";


    //**************************************************************************

    public FunctionType getFunctionType ( ) { return TYPE; }


    //**************************************************************************

    protected String toStringValue ( XPathContext ctxt, XmlCursor node ) {
        // A null node and a node whose name is null both give the empty string, so callers never
        // receive null.
        String s = ( node == null ) ? null : node.getNodeName();
        return ( s == null ) ? "" : s;
    }


}
