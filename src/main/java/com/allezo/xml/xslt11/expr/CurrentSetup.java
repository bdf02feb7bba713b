package com.allezo.xml.xslt11.expr;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.misc.ProxyExpression;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

/**
 * A proxy expression that sets the "current node" of the
 * context so that function <tt>current()</tt> will return
 * the function's context node when the function is evaluated.
 * An instance of CurrentSetup must be passed to any predicate
 * that uses function <tt>current</tt>.
 */
public class CurrentSetup extends ProxyExpression {

    /**
     * Every evaluation method below must run init before delegating, so current() inside the
     * proxied expression returns the node this wrapper was entered with, not a predicate's inner
     * context node.
     */
    public CurrentSetup(Expression proxied) {
        super(proxied);
    }

    /**
     * The context must be an XsltContext; the cast is not guarded.
     */
    private void init(XPathContext context) {
        XsltContext xsltContext = XsltContext.cast(context);
        xsltContext.setCurrentNode(context.getNode());
    }

    public XObject toXObject(XPathContext context) {
        init(context);
        return expr_.toXObject(context);
    }

    public double toNumberValue(XPathContext context) {
        init(context);
        return expr_.toNumberValue(context);
    }

    public String toStringValue(XPathContext context) {
        init(context);
        return expr_.toStringValue(context);
    }

    public boolean toBooleanValue(XPathContext context) {
        init(context);
        return expr_.toBooleanValue(context);
    }

    public XNodeSet toNodeSet(XPathContext context, int ordering) {
        init(context);
        return expr_.toNodeSet(context, ordering);
    }

    public XmlCursor toNode(XPathContext context) {
        init(context);
        return expr_.toNode(context);
    }
    
}
