/*
 * Base class for the strategies that call templates. With a rule list, create chooses the subclass
 * by whether any with-params exist; with a known rule, it chooses by whether the rule has local
 * variables. Callers run init, then invoke with init's result, then exit, and optimize lets a
 * list-based invoker become a known-rule one.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public abstract class InvokeTemplate 
{
    public static InvokeTemplate create(TemplateRuleList rules, XsltVariable[] withParams)
    {
        if ( (withParams==null) || (withParams.length==0) ) {
            return new InvokeTemplMatchedNoParam(rules);
        } else {
            return new InvokeTemplMatchedWithParam(rules,withParams);
        }
    }
    
    public static InvokeTemplate create(TemplateRule templateRule, XsltVariable[] withParams)
    {
        // For a rule without local variables the withParams are dropped, because
        // InvokeTemplKnownNoVar takes only the rule.
        if (templateRule.hasLocalVariables()) {
            return new InvokeTemplKnownWithVar(templateRule,withParams);
        } else {
            return new InvokeTemplKnownNoVar(templateRule);
        }
    }
    
    public abstract XObject[] init(XsltContext context);
    
    public abstract void invoke(XsltContext context, XObject[] paramValues)  throws IOException;
    
    public abstract void exit(XsltContext context);
    
    public abstract XsltVariable[] getWithParams(); // may be null
    
    /**
     * The default keeps this invoker; in the code shown, only the matched-rule subclasses override
     * it.
     */
    public InvokeTemplate optimize(TemplateRule knownRule)
    {
        return this;
    }
}
