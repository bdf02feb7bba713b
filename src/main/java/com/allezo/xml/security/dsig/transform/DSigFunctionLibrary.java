/*
 * Supplies the XPath functions for dsig transforms by adding here(), bound to the element that
 * defines the expression, and passing every other name to the standard XPath library.
 */
package com.allezo.xml.security.dsig.transform;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.XPathFunctionLibrary;
import com.allezo.xml.xpath10.object.XSingleNodeSet;

public class DSigFunctionLibrary extends XPathFunctionLibrary {

    private XmlCursor definingElement_;

    public DSigFunctionLibrary(XmlCursor definingElement) {
        definingElement_ = definingElement;
    }

    public Function createFunction(String name) throws
            InstantiationException, ClassNotFoundException, 
            IllegalAccessException {
        // Each here() lookup gets a new XPathHere over a single-node set of the defining element;
        // a null element makes only here() fail.
        if (name.equals(XPathHere.TYPE.name)) {
            if (definingElement_ == null)
                throw new InstantiationException(
                        "defining element of here()-function not set");
            return new XPathHere(new XSingleNodeSet(definingElement_));
        }

        return super.createFunction(name);
    }
}
