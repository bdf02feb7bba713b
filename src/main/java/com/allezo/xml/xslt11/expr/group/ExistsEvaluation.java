/*
 * Marks that a node exists. The first node it runs on stores an empty string in its value slot and
 * completes the evaluation.
 */
package com.allezo.xml.xslt11.expr.group;

import com.allezo.xml.cursor.XmlCursor;

/**
 * An axis expression that accepts any node. Completes on any item.
 */
public class ExistsEvaluation extends GroupEvaluation
{
    public ExistsEvaluation(int completedSlot, int valueSlot)
    {
        super(completedSlot);
        valueSlot_ = valueSlot;
    }

    protected boolean run(XmlCursor node, ValueFrame frame)
    {
        // An empty string rather than null is stored, because GroupExpr treats any non-null value
        // as true.
        frame.setValue(valueSlot_, "");
        frame.setCompleted(completedSlot_);
        return true;
    }

    public String toString()
    {
        return "ExistsEvaluation[" + getNodeTestString(null) + ']';
    }

    private int valueSlot_;
}
