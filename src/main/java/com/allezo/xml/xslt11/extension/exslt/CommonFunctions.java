/*
 * Implements the common extension functions: nodeSet converts its argument with toNodeSet, passing
 * on any XsltException, and objectType wraps the argument's type name in an XString.
 */
package com.allezo.xml.xslt11.extension.exslt;

import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;
import com.allezo.xml.xslt11.XsltException;

/**
 * common:node-set() combined with common:object-type()
 *
 */
public abstract class CommonFunctions {

    public static XNodeSet nodeSet(XObject object) 
            throws XsltException
    {
        return object.toNodeSet();
    }
    
    public static XString objectType(XObject object) {
        return new XString(object.getTypeName());
    }
}
