package com.allezo.xml.xslt11.trace;

import com.allezo.xml.output.Output;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.template.TemplateRule;
import com.allezo.xml.xslt11.template.Variable;

import java.io.IOException;

/**
 * A template rule for tracing.<br>
 * Notifies the tracer about the template rule being applied.
 */
class TraceTemplateRule extends TemplateRule {

    /**
     * Constructor.
     */
    public TraceTemplateRule(Tracer tracer, Location location, TemplateRule rule) {
        // Built from rule through the TemplateRule constructor. applyTemplate then runs the
        // superclass implementation, not rule itself.
        super(rule);
        tracer_ = tracer;
        location_ = location;
    }
    
    /**
     * Notify the tracer that the rule is applied and then apply the rule. 
     */
    public void applyTemplate(XsltContext ctx, Output out, Variable[] params, XObject vals[]) 
        throws IOException { 

        // The proxy itself is passed as the rule. If applyTemplate throws, templateRuleEnded is
        // skipped.
        tracer_.templateRuleStarted(location_, this);
        super.applyTemplate(ctx, out, params, vals);
        tracer_.templateRuleEnded(location_, this);
    }

    
    
    private Tracer tracer_;
    private Location location_;
}
