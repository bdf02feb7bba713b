package com.allezo.xml.xslt11.trace;

import com.allezo.xml.output.Output;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.TemplateVisitor;

import java.io.IOException;

/**
 * A Template for tracing.<br>
 * Tracks when a Template is instantiated and notifes a Tracer about
 * this event.
 */
class TraceTemplate extends Template {

    /**
     * Constructor.
	 * @param tracer the tracer to notify for calls to this template 
     * @param location the location of this template
     * @param template the Template to be proxied
     * @param instruction textual representation of this Template
     */
    public TraceTemplate(Tracer tracer, Location location, 
            Template template, String instruction) {
        tracer_ = tracer;
        template_ = template;
        instruction_ = instruction;
        location_ = location;
        // Called after the fields are set. transferRelations comes from Template.
        transferRelations(template);
    }

    /**
     * Visitors are handed the wrapped template, not this proxy.
     */
    public void accept(TemplateVisitor visitor) { 
        template_.accept(visitor);
    }
    
    /**
     * Notify the tracer about this template becoming active and
     * instantiate the underlying template.
     */
    public void instantiate(XsltContext ctx, Output out) throws IOException {
        // Start and end notifications bracket the real instantiation. If instantiate throws,
        // templateEnded is not called and the template element stays open in the trace.
        tracer_.templateStarted(location_, template_, instruction_);
        template_.instantiate(ctx, out);
        tracer_.templateEnded(location_, template_, instruction_);
    }
    
    public Location getLocation() {
        return location_;
    }




    
    private Template template_;
    private Tracer tracer_;
    private String instruction_;
    private Location location_;
}
