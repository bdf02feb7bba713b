package com.allezo.xml.xslt11.trace;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.misc.ProxyExpression;
import com.allezo.xml.xpath10.object.XObject;

/**
 * A proxy expression for tracing.<br>
 * Delegates all interface calls to the given expression.
 */
class TraceExpression extends ProxyExpression {

    /**
     * Constructor.
     * @param tracer the tracer to notify for calls to this expression 
     * @param location the location of this expression
     * @param expr the expression to proxy
     * @param source textual representation of this expression
     */
    public TraceExpression(Tracer tracer, Location location, 
            Expression expr, String source) {
        
        // The expr_ used below comes from ProxyExpression. Every to...Value method notifies the
        // tracer and then delegates to it.
        super(expr);
        source_ = source;
        tracer_ = tracer;
        location_ = location;
    }
    
    /**
     * Let the tracer know about this expression and call the underlying
     * expression.
     */
    public XObject toXObject(XPathContext ctx) {
        // The tracer is notified before evaluation, so an expr element is written even if
        // evaluation then throws.
        notifyTracer();
        return expr_.toXObject(ctx);
    }
    /**
     * Let the tracer know about this expression and call the underlying
     * expression.
     */
    public double toNumberValue(XPathContext ctx) {
        notifyTracer();
        return expr_.toNumberValue(ctx);
    }
    /**
     * Let the tracer know about this expression and call the underlying
     * expression.
     */
    public String toStringValue(XPathContext ctx) {
        notifyTracer();
        return expr_.toStringValue(ctx);
    }
    /**
     * Let the tracer know about this expression and call the underlying
     * expression.
     */
    public boolean toBooleanValue(XPathContext ctx) {
        notifyTracer();
        return expr_.toBooleanValue(ctx);
    }
    
    /**
     * Notifies the tracer about this expression's location and
     * textual representation.
     */
    private void notifyTracer() {
        // The tracer receives the expression object too, but Tracer only writes the location and
        // the source text.
        tracer_.expression(location_, expr_, source_);
    }
    
    public Location getLocation() {
        return location_;
    }




    
    private String source_;
    private Tracer tracer_;
    private Location location_;
}
