package com.allezo.xml.xslt11.extension;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.object.XObject;

/** Supports calling an extension function implemented in a scripting
  * language or implemented as a Java constructor or method.
 *
 */
public abstract class ExtensionFunctionPeer {

    public abstract XObject toXObject(XPathContext context, Expression[] args) throws Exception;

}
