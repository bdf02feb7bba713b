package com.allezo.xml.xslt11.expr.group;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.axis.NodeTest;

/**
 * A node to be tested (with Any short-circuit semantics) for an item.
 * Predicates on completed evaluations incur no processing cost; the
 * process advances to the next item as soon as a "completed" condition is detected.
 */
public abstract class GroupEvaluation
{
    public GroupEvaluation(int completedSlot)
    {
        completedSlot_ = completedSlot;
        // The value -1 marks an unassigned slot. Every evaluation must own a completed flag.
        if (completedSlot_ == -1)
            throw new IllegalArgumentException("completed slot not initialized");
    }

    /**
     * A positionFilter of 0 means no position filter. Otherwise it selects the nth node that
     * passes the node test. For example, with 3 the first two matches are skipped and the third is
     * run.
     */
    public void setNodeTest(NodeTest nodeTest,
                            int principalType,
                            int positionFilter,
                            int positionSlot)
    {
        nodeTest_ = nodeTest;
        principalType_ = principalType;
        positionFilter_ = positionFilter;
        positionSlot_ = positionSlot;
    }

    /**
     * Runs this evaluation for the current document node if it passes the node
     * test and its position has been reached, if any.
     * Returns whether the evaluation is completed for all the nodes evaluated
     * so far (possibly including this one).
     */
    public boolean runTested(XmlCursor node, ValueFrame frame)
    {
        // A completed evaluation costs nothing on later nodes.
        if (frame.isCompleted(completedSlot_))
            return true;
        boolean forceCompleted = false;
        if (nodeTest_ != null)
        {
            // Nodes failing the test are neither run nor counted toward the position.
            if (!nodeTest_.match(node, principalType_))
                return false;
            // Without a node test, the position filter is never applied.
            if (positionFilter_ != 0)
            {
                // Counters start at 0, so the first matching node gets position 1.
                int pos = frame.increasePosition(positionSlot_);
                if (pos < positionFilter_)
                    return false;
                else if (pos == positionFilter_)
                    forceCompleted = true;
            }
        }
        if (run(node, frame))
        {
            frame.setCompleted(completedSlot_);
            return true;
        }
        // At the target position, later nodes can never match. The evaluation and its dependents
        // are marked completed even though run did not succeed.
        if (forceCompleted)
            forceCompleted(frame);
        return false;
    }

    /**
     * Runs this evaluation for the current node without node test or
     * position filter. Returns whether the evaluation is completed.
     */
    public boolean runUntested(XmlCursor node, ValueFrame frame)
    {
        // This has the same completion short-circuit as runTested, but with no node test or
        // position counting.
        if (frame.isCompleted(completedSlot_))
            return true;
        if (run(node, frame))
        {
            frame.setCompleted(completedSlot_);
            return true;
        }
        else
            return false;
    }

    protected abstract boolean run(XmlCursor node, ValueFrame frame);

    public NodeTest getNodeTest()
    {
        return nodeTest_;
    }

    public int getPrincipalType()
    {
        return principalType_;
    }

    public int getPositionFilter()
    {
        return positionFilter_;
    }

    /**
     * Subclasses holding steps override this to complete them too.
     */
    protected void forceCompleted(ValueFrame frame)
    {
        frame.setCompleted(completedSlot_);
    }

    /**
     * An utility method for debug toString methods.
     */
    protected String getNodeTestString(GroupEvaluation[] steps)
    {
        String s = "test=" + nodeTest_;
        if (steps != null)
            s += ", steps=" + steps.length;
        return s;
    }

    public abstract String toString();

    protected int completedSlot_;
    private NodeTest nodeTest_;
    private int principalType_;
    private int positionFilter_;
    private int positionSlot_;
}
