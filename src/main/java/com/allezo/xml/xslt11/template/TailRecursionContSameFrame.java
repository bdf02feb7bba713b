/*
 * Tail-call continuation that sets doContinue so the enclosing loop makes another pass. It
 * evaluates the with-params, then any default parameters, directly into the current local frame's
 * value array, overwriting the previous values in place.
 */
package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

public class TailRecursionContSameFrame
extends Template
{
    public TailRecursionContSameFrame(XsltVariable[] withParams, 
        XsltVariable[] defaultParams)
    {
        // A null with-params array is replaced by the empty list so instantiate can pass it
        // without a check, while defaultParams_ may stay null.
        withParams_ = withParams != null ? withParams : XsltVariable.EMPTY_LIST;
        defaultParams_ = defaultParams;
    }

    public void accept(TemplateVisitor visitor)
    { visitor.loopRestart(this, withParams_, defaultParams_, null); }

    public void instantiate(XsltContext context) throws IOException
    {
        context.getTailRecursionState().doContinue = true;
        // the parameter values of this tail call are written directly
        // into the current local variable frame.
        XObject[] frameValues = context.getLocalVariableFrame().getValues();

        XsltVariable.getParamValues(context, withParams_, frameValues);
        if (defaultParams_ != null)
        { XsltVariable.getParamValues(context, defaultParams_, frameValues); }
    }

    private XsltVariable[] withParams_, defaultParams_;
}
