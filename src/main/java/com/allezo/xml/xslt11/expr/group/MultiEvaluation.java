package com.allezo.xml.xslt11.expr.group;

import com.allezo.xml.cursor.XmlCursor;

/**
 * Delegates the evaluation to one or more implicit evaluations (with Any
 * short-circuit semantics). A keyed evaluation may be thought as such a group.
 * Predicates on completed evaluations incur no processing cost; the
 * process advances to the next item as soon as a "completed" condition is detected.
 */
public class MultiEvaluation extends GroupEvaluation
{
    public MultiEvaluation(int completedSlot, GroupEvaluation[] steps)
    {
        super(completedSlot);
        steps_ = steps;
    }

    /**
     * All steps run on the same node without node tests or position filters. The evaluation
     * completes only when every step has completed.
     */
    protected boolean run(XmlCursor node, ValueFrame frame)
    {
        if (frame.isCompleted(completedSlot_))
            return true;
        int stepCount = steps_.length;
        int completedCount = 0;
        boolean completed = false;
        for (int i = 0; i < stepCount; i++)
        {
            // runUntested returns true at once for steps completed earlier, so those are counted
            // as well. With no steps, this never completes.
            if (steps_[i].runUntested(node, frame))
            {
                if (++completedCount == stepCount)
                {
                    completed = true;
                    frame.setCompleted(completedSlot_);
                    break;
                }
            }
        }
        return completed;
    }

    /**
     * Ensures all related evaluators are completed.
     */
    protected void forceCompleted(ValueFrame frame)
    {
        // Completion is pushed down to every step so none of them runs again in this frame.
        super.forceCompleted(frame);
        for (int i = 0; i < steps_.length; i++)
            steps_[i].forceCompleted(frame);
    }

    public GroupEvaluation[] getSteps()
    {
        return steps_;
    }

    public String toString()
    {
        return "MultiEvaluation[" + getNodeTestString(steps_) + ']';
    }

    private GroupEvaluation[] steps_;
}
