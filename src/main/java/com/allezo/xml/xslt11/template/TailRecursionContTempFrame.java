package com.allezo.xml.xslt11.template;

import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.util.VariableFrame;

import java.io.IOException;

/** 
 * A continuation that evaluates the parameters of a tail call into a
 * temporary value array and then swaps it into the local variable frame.
 */
public class TailRecursionContTempFrame
extends Template
{
    public TailRecursionContTempFrame(XsltVariable[] withParams, 
        XsltVariable[] defaultParams)
    {
        withParams_ = withParams;
        defaultParams_ = defaultParams;
    }

    public void accept(TemplateVisitor visitor)
    { visitor.loopRestart(this, withParams_, defaultParams_, null); }

    public void instantiate(XsltContext context) throws IOException
    {
        // Tells the enclosing TailRecursionLoop to run another pass.
        context.getTailRecursionState().doContinue = true;
        VariableFrame frame = context.getLocalVariableFrame();

        // evaluate the with-param's into temp values while the old
        // frame values are still visible.
        XObject[] nextFrameValues = context.getTempVariableValues();
        // Evaluating into a separate array keeps every with-param reading the old values, so their
        // order does not matter.
        if (withParams_ != null)
        { XsltVariable.getParamValues(context, withParams_, nextFrameValues); }

        // The new array replaces the frame's values only after all with-params are computed.
        context.setLocalVariableFrame(frame, nextFrameValues);
        XObject[] oldValues = frame.setValues(nextFrameValues);

        // Defaults are written after the swap, so they see the new with-param values.
        if (defaultParams_ != null)
        { XsltVariable.getParamValues(context, defaultParams_, nextFrameValues); }

        // the old values are reused as the next temp values.
        context.setTempVariableValues(oldValues);
    }

    private XsltVariable[] withParams_, defaultParams_;
}
