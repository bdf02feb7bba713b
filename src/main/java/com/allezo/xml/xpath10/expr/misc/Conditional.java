/*
 * Represents a three-part conditional expression: argument 0 is a test read as a boolean, argument
 * 1 is the branch used when it is true, and argument 2 the branch used when it is false. Every
 * evaluation method picks a branch through test() and delegates to it with the same context. The
 * static type, size and dependency queries must hold for whichever branch runs, so they merge both
 * branches. optimizeImpl replaces the node with its chosen branch when the test is constant.
 */
package com.allezo.xml.xpath10.expr.misc;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionImpl;
import com.allezo.xml.xpath10.expr.ExpressionVisitor;
import com.allezo.xml.xpath10.object.XMutableNodeSet;
import com.allezo.xml.xpath10.object.XObject;

public class Conditional extends ExpressionImpl {
    private Expression test_;
    private Expression expr1_;
    private Expression expr2_;

    public Conditional(Expression test, Expression expr1, Expression expr2) {
        test_ = test;
        expr1_ = expr1;
        expr2_ = expr2;
    }

    protected int getArgumentTypeImpl(int index, int hint) {
        // The test argument is always requested as a boolean, whatever the hint; both branches get
        // the caller's hint unchanged.
        return index == 0 ? XObject.TYPE_BOOLEAN : hint;
    }

    protected Expression getArgumentImpl(int index) {
        switch (index) {
            case 0:
                return test_;
            case 1:
                return expr1_;
            // Any index other than 0 or 1, including a negative one, falls through to the else
            // branch, and setArgumentImpl below does the same.
            default:
            case 2:
                return expr2_;
        }
    }

    protected void setArgumentImpl(int index, Expression expresion) {
        switch (index) {
            case 0:
                test_ = expresion;
                break;
            case 1:
                expr1_ = expresion;
                break;
            default:
            case 2:
                expr2_ = expresion;
                break;
        }
    }

    /**
     * The test is evaluated afresh on each call, so one to*Value call evaluates it once, and a
     * caller that asks for two forms evaluates it twice.
     */
    private Expression test(XPathContext context) {
        return test_.toBooleanValue(context) ? expr1_ : expr2_;
    }

    public XObject toXObject(XPathContext context) {
        return test(context).toXObject(context);
    }

    public double toNumberValue(XPathContext context) {
        return test(context).toNumberValue(context);
    }

    public String toStringValue(XPathContext context) {
        return test(context).toStringValue(context);
    }

    public boolean toBooleanValue(XPathContext context) {
        return test(context).toBooleanValue(context);
    }

    public void toNodeSet(XPathContext context, XMutableNodeSet nodeSet) {
        test(context).toNodeSet(context, nodeSet);
    }

    public XmlCursor toNode(XPathContext context) {
        return test(context).toNode(context);
    }

    public int getResultType() {
        int t1 = expr1_.getResultType();
        int t2 = expr2_.getResultType();
        // TYPE_VARIABLE is reported whenever the two branches disagree.
        return (t1 == t2) ? t1 : XObject.TYPE_VARIABLE;
    }

    public int getResultNodeType() {
        int t1 = expr1_.getResultNodeType();
        int t2 = expr2_.getResultNodeType();
        // UNDEFINED is reported whenever the branches disagree.
        return (t1 == t2) ? t1 : NodeType.UNDEFINED;
    }

    public int getMinResultSize() {
        // Either branch may run, so the lower bound is the smaller of the two: branches with
        // minimums 1 and 3 give 1.
        return Math.min(expr1_.getMinResultSize(), expr2_.getMinResultSize());
    }

    public int getMaxResultSize() {
        // Branches with maximums 5 and 2 give 5, while 5 and 0 give 0.
        return getMax(expr1_.getMaxResultSize(), expr2_.getMaxResultSize());
    }

    public int getMaxFilterResultSize() {
        return getMax(expr1_.getMaxFilterResultSize(),
                expr2_.getMaxFilterResultSize());
    }

    public int getMaxFilterPosition() {
        return getMax(expr1_.getMaxFilterPosition(),
                expr2_.getMaxFilterPosition());
    }

    // 0 means unbounded, so either side being unbounded makes the result unbounded
    private int getMax(int m1, int m2) {
        return (m1 == 0 || m2 == 0) ? 0 : Math.max(m1, m2);
    }

    public int getContextDependencies() {
        // The test is included because it is evaluated too, so a context-dependent test makes the
        // whole node context-dependent even when both branches are constant.
        return test_.getContextDependencies() |
                expr1_.getContextDependencies() |
                expr2_.getContextDependencies();
    }

    public int getArgumentCount() {
        return 3;
    }

    public void accept(ExpressionVisitor visitor) {
        visitor.conditional(this, test_, expr1_, expr2_);
    }

    protected Expression optimizeImpl(int hint) {
        if (test_.isConstant()) {
            // A constant test is evaluated with a null context, so it must not read the context;
            // the hint is not used, and the chosen branch is returned without being optimized
            // here.
            boolean b = test_.toBooleanValue(null);
            return b ? expr1_ : expr2_;
        }
        return this;
    }

}
