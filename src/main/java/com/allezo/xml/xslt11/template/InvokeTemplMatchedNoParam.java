/*
 * Applies whichever rule in a rule list matches the context at call time, with no parameters.
 * Nothing happens when no rule matches, and no frame work is done here.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

final class InvokeTemplMatchedNoParam extends InvokeTemplate
{
    private TemplateRuleList rules_;
    
    public InvokeTemplMatchedNoParam(TemplateRuleList rules)
    {
        rules_ = rules;
    }

    public XObject[] init(XsltContext context)
    {
        return null;
    }
    
    public void invoke(XsltContext context, XObject[] paramValues) throws IOException
    {
        TemplateRule rule = rules_.getMatchingRule(context);
        if (rule != null) {
            rule.applyTemplate(context,null,null);
        }
    }
    
    public void exit(XsltContext context)
    {}  
    
    /**
     * When the rule is known ahead of time, this switches to a direct call of that rule with no
     * with-params.
     */
    public InvokeTemplate optimize(TemplateRule knownRule)
    {
        return create(knownRule,null);
    }
    
    public XsltVariable[] getWithParams()
    {
        return null;
    }
}
