package com.allezo.xml.xslt11.expr.group;

import com.allezo.xml.cursor.XmlCursor;

/**
 * An axis expression that extracts the string value of any node.
 * Completes on any item.
 */
public class ValueEvaluation extends GroupEvaluation
{
    public ValueEvaluation(int completedSlot, int valueSlot)
    {
        super(completedSlot);
        valueSlot_ = valueSlot;
    }

    protected boolean run(XmlCursor node, ValueFrame frame)
    {
        // The completed flag stops later runs through runTested or runUntested, so the first node
        // reaching here supplies the value.
        frame.setValue(valueSlot_, node.getNodeValue());
        frame.setCompleted(completedSlot_);
        return true;
    }

    public String toString()
    {
        return "ValueEvaluation[" + getNodeTestString(null) + ']';
    }

    private int valueSlot_;
}
