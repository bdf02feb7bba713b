/*
 * Wraps an XPath expression so that every evaluation is recorded against a profiler peer. Each
 * conversion method brackets the wrapped expression's call between the peer's startNode and
 * endNode. The wrapper registers itself with the peer on construction, and exposes the
 * expression's source text as its description.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.misc.ProxyExpression;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XObject;

class ProfilerExpression extends ProxyExpression implements ProfilerItem {

    private ProfilerItemPeer peer_;
    private String source_;
    private String display_;

    public ProfilerExpression(Expression expr, String source, ProfilerItemPeer peer) {
        super(expr);
        this.source_ = source;
        this.peer_ = peer;
        // Registers with the peer at construction, so the peer knows its item before any
        // evaluation runs.
        peer_.setItem(this);
    }

    public boolean isParentItem() {
        // An expression is a leaf in the profile; it has no child items.
        return false;
    }

    public XObject toXObject(XPathContext context) {
        // The finally block guarantees endNode runs even if evaluation throws, which keeps start
        // and end calls paired. Each of the other conversion methods follows the same pattern.
        this.peer_.startNode();
        try {
            return this.expr_.toXObject(context);
        } finally {
            this.peer_.endNode();
        }
    }

    public double toNumberValue(XPathContext context) {
        this.peer_.startNode();
        try {
            return this.expr_.toNumberValue(context);
        } finally {
            this.peer_.endNode();
        }
    }

    public String toStringValue(XPathContext context) {
        this.peer_.startNode();
        try {
            return this.expr_.toStringValue(context);
        } finally {
            this.peer_.endNode();
        }
    }

    public boolean toBooleanValue(XPathContext context) {
        this.peer_.startNode();
        try {
            return this.expr_.toBooleanValue(context);
        } finally {
            this.peer_.endNode();
        }
    }

    public XNodeSet toNodeSet(XPathContext context, int ordering) {
        this.peer_.startNode();
        try {
            return this.expr_.toNodeSet(context, ordering);
        } finally {
            this.peer_.endNode();
        }
    }

    public XmlCursor toNode(XPathContext context) {
        this.peer_.startNode();
        try {
            return this.expr_.toNode(context);
        } finally {
            this.peer_.endNode();
        }
    }

	public String getType() {
		return "Expression";
	}


	public String getDescription() {
		return this.source_;
	}

    public ProfilerItemPeer getPeer() {
        return peer_;
    }

    /**
     * Returns the unprofiled expression so that callers can evaluate without timing.
     */
    public Expression removeWrapper() {
        return this.expr_;
    }
}
