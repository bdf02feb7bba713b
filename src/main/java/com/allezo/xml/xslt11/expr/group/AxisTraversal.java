package com.allezo.xml.xslt11.expr.group;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * An axis expression and some number of expressions to be tested
 * (with Any short-circuit semantics) for each axis item.
 * Predicates on completed evaluations incur no processing cost; the
 * process advances to the next item as soon as a "completed" condition is detected.
 */
public class AxisTraversal extends GroupEvaluation
{
    /**
     * steps must not be null. With an empty array, completedCount never reaches a match, so the
     * whole axis is walked and run never reports completion.
     */
    public AxisTraversal(int completedSlot,
                         Axis axis,
                         GroupEvaluation[] steps,
                         boolean useProximityWalker)
    {
        super(completedSlot);
        if (steps == null)
            throw new IllegalArgumentException();
        axis_ = axis;
        steps_ = steps;
        useProximityWalker_ = useProximityWalker;
    }

    protected boolean run(XmlCursor node, ValueFrame frame)
    {
        // Once completed in this frame, the axis is not walked again.
        if (frame.isCompleted(completedSlot_))
            return true;
        ModelWalker walker = useProximityWalker_
            ? axis_.getProximityModelWalker() : axis_.getModelWalker();
        boolean completed = false;
        // The walker moves the caller's cursor itself, so its position is saved here and restored
        // before returning.
        XmlCursor.Position pos = node.getPosition();
        if (walker.gotoFirstNode(node))
        {
            int stepCount = steps_.length;
            do
            {
                int completedCount = 0;
                // Every step is tried on each axis node. A step that completed earlier returns
                // true at once from runTested, so the count also includes it. The walk stops as
                // soon as all steps are completed.
                for (int i = 0; i < stepCount; i++)
                {
                    if (steps_[i].runTested(node, frame))
                    {
                        if (++completedCount == stepCount)
                        {
                            completed = true;
                            frame.setCompleted(completedSlot_);
                            break;
                        }
                    }
                }
            }
            while (!completed && walker.gotoNextNode(node));
        }
        // The cursor is restored whether or not the traversal completed.
        node.setPosition(pos);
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

    public Axis getAxis()
    {
        return axis_;
    }

    public GroupEvaluation[] getSteps()
    {
        return steps_;
    }

    public String toString()
    {
        return "AxisTraversal[" + getNodeTestString(steps_) + ']';
    }

    private Axis axis_;
    private boolean useProximityWalker_;
    private GroupEvaluation[] steps_;
}
