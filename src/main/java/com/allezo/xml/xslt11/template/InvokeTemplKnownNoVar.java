/*
 * Calls a single known template rule that has no local variables, so no variable frame is pushed
 * or popped. Because of this, init and exit do nothing, the parameter values are ignored, and
 * invoke simply instantiates each template in the rule's linked chain in order.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

final class InvokeTemplKnownNoVar extends InvokeTemplate
{
    private TemplateRule rule_;
    
    public InvokeTemplKnownNoVar(TemplateRule rule)
    {
        // Rules with local variables need a frame that this class never pushes, so they are
        // rejected here; create sends them to InvokeTemplKnownWithVar instead.
        if (rule.hasLocalVariables()) {
            throw new IllegalArgumentException();
        } else {
            rule_ = rule;
        }
    }
    
    public XObject[] init(XsltContext context)
    {
        return null;
    }
    
    public void invoke(XsltContext context, XObject[] paramValues) throws IOException
    {
        for (Template template=rule_.getTemplate();
             template != null;
             template = template.getNext())
        {
            template.instantiate(context);
        }             
    }
    
    public void exit(XsltContext context)
    {}  
    
    public XsltVariable[] getWithParams()
    {
        return null;
    }
}
