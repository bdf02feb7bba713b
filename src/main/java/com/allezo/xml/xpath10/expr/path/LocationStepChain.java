package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.expr.NodeSetExpression;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xpath10.object.XNodeSetFactory;
import com.allezo.xml.xpath10.walk.ChainWalker;
import com.allezo.xml.xpath10.walk.ModelWalker;

/**
 * Location step chained. Note that Simple Location Steps are subclasses of LocationStep
 * so they can be chained as well.
 */
public class LocationStepChain extends NodeSetExpression {

    /** The location steps. */
    private Expression[] steps_;

    /**
     * Can chain function.
     * A location step chain can be created if at least one of following condition is satisfied:
     * <ul>
     * <li>The left hand side converts into at most one node.
     * <li>The right hand side axis is a distinct axis (not axis of repeat ordered nodeset) and 
     * the left hand side is a distint location step or a location step chain.
     * </ul>
     * 
     * @param lhs Left hand side.
     * @param rhs Right hand side.
     */
    public static boolean canChain(Expression lhs, LocationStep rhs) {
        // Chaining feeds each left-hand node straight into the right-hand step. It is allowed when
        // the left side yields at most one node, or when both sides use distinct axes.
        return lhs.getMaxResultSize() == 1
            || (rhs.getAxis().isDistinctAxis()
                && (isDistinctLocationStep(lhs) || lhs instanceof LocationStepChain));
    }

    /**
     * Is distinct location step.
     * @param expr Expression.
     */
    private static boolean isDistinctLocationStep(Expression expr) {
        return (expr instanceof LocationStep)
            && ((LocationStep) expr).getAxis().isDistinctAxis();
    }

    /**
     * Constructor.
     * Chain step with its parent (left hand side).
     * 
     * @param lhs Parent.
     * @param rhs Child.
     */
    public LocationStepChain(Expression lhs, LocationStep rhs) {
        if (!canChain(lhs, rhs)) {
            throw new IllegalArgumentException("can not chain " + lhs + " and " + rhs);
        }
        // Appending to an existing chain copies its steps into a longer array instead of nesting
        // chains, so a/b/c is one chain of three steps. The left chain's own array is left
        // untouched.
        if (lhs instanceof LocationStepChain) {
            Expression[] oldSteps = ((LocationStepChain) lhs).steps_;
            int oldSize = oldSteps.length;
            steps_ = new Expression[oldSize + 1];
            System.arraycopy(oldSteps, 0, steps_, 0, oldSize);
            steps_[oldSize] = rhs;
        }
        else {
            steps_ = new Expression[] {lhs, rhs};
        }
    }

    // NodeExpression methods

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#toNodeSet
     */
    public XNodeSet toNodeSet(XPathContext context, int nodeSetOrdering) {
        XMutableNodeSet result = XNodeSetFactory.create(nodeSetOrdering);
        toNodeSet(context, result);
        return result;
    }

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#toNodeSet
     */
    public void toNodeSet(XPathContext context, XMutableNodeSet result) {
        // Saves the context cursor's position so it is back where it started after all steps have
        // run.
        context.getNode().pushPosition();
        XMutableNodeSet stepResult = result;
        // Builds the pipeline from the last step backwards; each NodeSet runs its step for every
        // node it receives. For three steps the flow is steps_[0] -> NodeSet(steps_[1]) ->
        // NodeSet(steps_[2]) -> result.
        for (int i = steps_.length - 1; i > 0; i--) {
            stepResult = new NodeSet(context, steps_[i], stepResult);
        }
        // Only the first step is evaluated against the context; the other steps run as nodes
        // arrive.
        steps_[0].toNodeSet(context, stepResult);
        context.getNode().popPosition();
    }

    // Expression methods

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#getContextDependencies
     */
    public int getContextDependencies() {
        return Expression.DEP_CONTEXT_NODE;
    }

    // ModelExpression methods

    /**
     * @see com.allezo.xml.xpath10.expr.ModelExpression#getModelWalker
     */
    public ModelWalker getModelWalker() {
        // Walkers are combined left to right, matching evaluation order. The casts throw
        // ClassCastException unless canCreateModelWalker() returned true.
        ModelWalker walker = ((NodeSetExpression) steps_[0]).getModelWalker();
        for (int i = 1; i < steps_.length; i++) {
            walker = new ChainWalker(walker, ((NodeSetExpression) steps_[i]).getModelWalker());
        }
        return walker;
    }

    /**
     * @see com.allezo.xml.xpath10.expr.NodeExpression#canCreateModelWalker
     */
    public boolean canCreateModelWalker() {
        for (int i = 0; i < steps_.length; i++) {
            Expression step = steps_[i];
            if (!(step instanceof NodeSetExpression)
                || !((NodeSetExpression) step).canCreateModelWalker()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#accept
     */
    public void accept(ExpressionVisitor visitor) {
        visitor.path(this, steps_);
    }

    /**
     * @see com.allezo.xml.xpath10.expr.Expression#replaceExpression
     */
    public void replaceExpression(Expression oldExpr, Expression newExpr) {
    }

    /**
     * Node set that evaluates a step for every node added and passes the results on.
     */
    private static class NodeSet extends XMutableNodeSet {

        private XMutableNodeSet nodeSet_;
        private XPathContext context_;
        private Expression step_;

        public NodeSet(XPathContext context, Expression step, XMutableNodeSet nodeSet) {
            context_ = context;
            step_ = step;
            nodeSet_ = nodeSet;
        }

        public void addNode(XmlCursor node) {
            // Each incoming node becomes the context node for this step. The previous node is put
            // back so the enclosing step sees its own context again.
            XmlCursor oldContextNode = context_.getNode();
            context_.setNode(node);
            step_.toNodeSet(context_, nodeSet_);
            context_.setNode(oldContextNode);
        }

        public int size() {
            // This set only forwards nodes and holds none, so size and indexed access are not
            // supported.
            throw new Error("should not be called");
        }

        public XmlCursor getNode(int index) {
            throw new Error("should not be called");
        }

    }

}
