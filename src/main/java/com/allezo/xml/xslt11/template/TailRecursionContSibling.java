package com.allezo.xml.xslt11.template;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeTest;
import com.allezo.xml.xslt11.XsltContext;

import java.io.IOException;

/** 
 * A continuation that sets the template rule's parameters and
 * moves the current node to the next sibling matching the node test.
 */
public class TailRecursionContSibling
extends Template
{
    /**
     * paramContinuation may be null; when present, it sets the parameters before the node moves.
     */
    public TailRecursionContSibling(Template paramContinuation, NodeTest nodeTest,
        XsltVariable[] withParams, XsltVariable[] defaultParams)
    {
        paramContinuation_ = paramContinuation;
        nodeTest_ = nodeTest;
        withParams_ = withParams;
        defaultParams_ = defaultParams;
    }

    public void accept(TemplateVisitor visitor)
    { visitor.loopRestart(this, withParams_, defaultParams_, nodeTest_); }

    public void instantiate(XsltContext context) throws IOException
    {
        if (paramContinuation_ != null)
        { paramContinuation_.instantiate(context); }

        XsltContext.TailRecState state = context.getTailRecursionState();
        XmlCursor node = context.getNode();
        // The setup runs once per loop. Later passes reuse the duplicated cursor and advance it
        // from where it stopped.
        if (!state.restoreState)
        { // first time -- need to do this only once -- subsequent calls
          // will just toNextSibling().
            context.startNewState();

            // work on a copy of the node in a fresh context state.
            context.setNode(node = node.duplicate());
            context.setSize(1);
            context.setPosition(1);
            state.restoreState = true;
        }

        // The loop stops unless some following sibling matches the node test. With no match, the
        // cursor is left past the last sibling.
        state.doContinue = false;
        while(node.toNextSibling())
        {
            if (nodeTest_.match(node, NodeType.ELEMENT))
            { state.doContinue = true; break; }
        }

        // Defaults are evaluated after the move, so they see the new current node.
        if (defaultParams_ != null)
        { 
            XsltVariable.getParamValues(context, defaultParams_, context.getLocalVariableFrame().getValues()); 
        }
    }

    private NodeTest nodeTest_;
    private XsltVariable[] withParams_, defaultParams_;
    private Template paramContinuation_;
}
