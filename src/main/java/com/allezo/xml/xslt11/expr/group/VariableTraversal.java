/*
 * Runs a list of group steps against each node of the node set held in a variable, in index order.
 * It stops at the first node on which every step reports completion. It then records completion in
 * the frame's slot so later calls return at once, and forcing completion also forces every step.
 */
package com.allezo.xml.xslt11.expr.group;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.Variable;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xslt11.XsltContext;

/**
 * Evaluation which traverses a node set held in a variable.
 *
 */
public class VariableTraversal extends GroupEvaluation {

    private Variable variable_;
    private GroupEvaluation[] steps_;

    public VariableTraversal(int completedSlot, Variable variable, GroupEvaluation[] steps) {
        super(completedSlot);
        if (steps == null) throw new IllegalArgumentException();
        variable_ = variable;
        steps_ = steps;
    }

    public Variable getVariable() { return variable_; }

    protected boolean run(XsltContext context, XmlCursor node, ValueFrame frame) {
        if (frame.isCompleted(completedSlot_)) return true;  // redundant

        // Process node set.
        boolean completed = false;
        XNodeSet nodeSet = context.getVariableValue(variable_).toNodeSet();
        int size = nodeSet.size();
        int stepCount = steps_.length;
        for (int n = 0; ! completed && n < size; n++) {
            // The loop variable replaces the incoming node, so the steps see each set member
            // rather than the caller's context node.
            node = nodeSet.getNode(n);

            // Run steps until completed or steps exhausted.
            int completedCount = 0;
            // The counter restarts for each node, so all steps must complete on the same node.
            // With zero steps nothing ever completes and run returns false.
            for (int s = 0; s < stepCount; s++) {
                if (steps_[s].runTested(context, node, frame)) {
                    if (++completedCount == stepCount) {
                        completed = true;
                        // Marking the slot lets the early return above skip any later traversal.
                        frame.setCompleted(completedSlot_);
                        break;
                    }
                }
            }
        }

        return completed;
    }

    protected void forceCompleted(ValueFrame frame) {
        super.forceCompleted(frame);
        // Forcing completion reaches nested steps too, so their slots agree with this one.
        for (int i = 0; i < steps_.length; i++) steps_[i].forceCompleted(frame);
    }

    public GroupEvaluation[] getSteps() { return steps_; }

    public String toString() {
        String p = "var='" + variable_.getName() + "'";
        if (steps_ != null) p += ", steps=" + steps_.length;
        return "VariableTraversal[" + p + ']';
    }
}
