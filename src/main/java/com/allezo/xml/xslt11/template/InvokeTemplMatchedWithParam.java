/*
 * Applies the rule in a list that matches the context at call time and passes with-param
 * definitions along with their values. init computes the values, and the caller hands them back to
 * invoke as paramValues. invoke then gives them to the matching rule, and the values go unused if
 * no rule matches.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

final class InvokeTemplMatchedWithParam extends InvokeTemplate
{
    private TemplateRuleList rules_;
    private XsltVariable[] withParams_;
    
    public InvokeTemplMatchedWithParam(TemplateRuleList rules, 
                                       XsltVariable[] withParams)
    {
        // Null or empty params are rejected here; create routes those cases to
        // InvokeTemplMatchedNoParam.
        if ( (withParams==null) || (withParams.length==0) ) {
            throw new IllegalArgumentException();
        } else {
            rules_ = rules;
            withParams_ = withParams;
        }
    }
    
    public XObject[] init(XsltContext context)
    {
        return XsltVariable.getValues(context,withParams_);
    }
    
    public void invoke(XsltContext context, XObject[] paramValues) throws IOException
    {
       TemplateRule rule = rules_.getMatchingRule(context);
       if (rule != null) {
           rule.applyTemplate(context,withParams_,paramValues);
       }
    }
    
    public void exit(XsltContext context)
    {}  
    
    public InvokeTemplate optimize(TemplateRule knownRule)
    {
        // The same with-params are kept once the rule is fixed, and create then picks a
        // frame-managing or plain known-rule invoker based on the rule.
        return create(knownRule,withParams_);
    }
    
    public XsltVariable[] getWithParams()
    {
        return withParams_;
    }
}
