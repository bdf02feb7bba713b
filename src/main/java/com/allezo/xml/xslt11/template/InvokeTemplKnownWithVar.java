/*
 * Calls a known template rule that has local variables and manages a local variable frame around
 * the call. init pushes the next frame and fills it with the with-param values when there are any.
 * invoke fills defaults for the parameters not passed, then runs the rule's template chain, and
 * exit restores the previous frame. init, invoke and exit must run in that order so that the
 * frames stay balanced.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.util.VariableFrame;

import java.io.IOException;

final class InvokeTemplKnownWithVar extends InvokeTemplate
{
    private TemplateRule rule_;
    private XsltVariable[] withParams_;
    private XsltVariable[] defaultParams_;
    
    public InvokeTemplKnownWithVar(TemplateRule rule, XsltVariable[] withParams)
    {
        if (!rule.hasLocalVariables()) {
            throw new IllegalArgumentException();
        } else {
            rule_ = rule;
            // ParamMap splits the rule's parameters into those the caller supplies and those that
            // need their default values; either array may be null, as the checks below assume.
            ParamMap map = new ParamMap(rule,withParams);
            withParams_ = map.getWithParams();
            defaultParams_ = map.getDefaultParams();
        }
    }
    
    public XObject[] init(XsltContext context)
    {
        if (withParams_!=null) {
            VariableFrame newFrame = context.getLocalVariableFrame().next();
            XObject[] values = newFrame.getValues();
            // The with-param values are computed while the caller's frame is still current, before
            // the new frame is installed, so their expressions see the caller's variables.
            XsltVariable.getParamValues(context,withParams_,values);
            context.setLocalVariableFrame(newFrame,values);
        } else {
            context.setNextLocalVariableFrame();
        }
        return null;
    }
    
    public void invoke(XsltContext context, XObject[] paramValues) throws IOException
    {
        if (defaultParams_!=null) {
            // Defaults are evaluated inside the new frame and written into that frame's own value
            // array.
            XsltVariable.getParamValues(context,defaultParams_,context.getLocalVariableValues());
        }
        for (Template template=rule_.getTemplate();
             template != null;
             template = template.getNext())
        {
            template.instantiate(context);
        }             
    }
    
    public void exit(XsltContext context)
    {
        // This pops the frame that init pushed; skipping it would leave later variable lookups in
        // the wrong frame.
        context.setPrevLocalVariableFrame();
    }
    
    public XsltVariable[] getWithParams()
    {
        return withParams_;
    }
}
