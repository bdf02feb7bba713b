package com.allezo.xml.xslt11.template;

import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/**
 * Runs a template body repeatedly as long as a tail recursion
 * continuation inside it requests another pass.
 */
public class TailRecursionLoop
extends ContentTemplate
{
    public TailRecursionLoop(Template template)
    { super(template); }

    public void accept(TemplateVisitor visitor)
    { visitor.loop(this, template_); }

    public void instantiate(XsltContext context) throws IOException
    {
        // Each pass clears the flag first; only a continuation inside the body sets it again,
        // otherwise the loop ends after one pass.
        XsltContext.TailRecState state = context.startTailRecursion();
        do
        {
            state.doContinue = false;
            instantiate(context, template_);
        }
        while (state.doContinue);

        // Reached only when the body completes normally.
        context.endTailRecursion();
    }
}
