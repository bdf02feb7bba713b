package com.allezo.xml.xpath10.expr.function;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;

/**
 * Extended by XPath node functions like <code>name</code>, <code>local-name</code>
 * and <code>namespace-uri</code>.
 * <p />
 * This class is mainly concerned with dealing with the optional node-set argument.
 *
 */
public abstract class NodeFunction extends StringFunction {


    //**************************************************************************

    public String toStringValue ( XPathContext ctxt ) {
        XmlCursor contextNode = ctxt.getNode();
        // No argument means the context node itself is used.
        if ( arguments_.length == 0 )
            return toStringValue(ctxt, contextNode);
        // Without a context node there is no position to save.
        if ( contextNode == null )
            return toStringValue(ctxt, arguments_[0].toNode(ctxt));
        // Evaluating the argument may move the context cursor. The position is saved first and
        // restored only after the string has been read.
        contextNode.pushPosition();
        String s = toStringValue(ctxt, arguments_[0].toNode(ctxt));
        contextNode.popPosition();
        return s;
    }


    protected abstract String toStringValue ( XPathContext ctxt, XmlCursor node );


}
