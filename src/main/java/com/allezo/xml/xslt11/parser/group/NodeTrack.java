package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xpath10.axis.NodeTypeTest;
import com.allezo.xml.xpath10.axis.SelfAxis;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xslt11.expr.group.CachingExpr;
import com.allezo.xml.xslt11.expr.group.ExistsEvaluation;
import com.allezo.xml.xslt11.expr.group.GroupEvaluation;
import com.allezo.xml.xslt11.expr.group.GroupExpr;
import com.allezo.xml.xslt11.expr.group.MultiEvaluation;
import com.allezo.xml.xslt11.expr.group.ValueEvaluation;

import java.util.ArrayList;

/*
 * - A NodeTrack is the stack of all expressions along a particular path of nodes.
 * - It records all paths leading to expressions.
 */
class NodeTrack
{
    public NodeTrack()
    {
    }
    public NodeTrack(LocationStepInfo stepInfo)
    {
        step_ = stepInfo;
    }

    /*
     * unfiltered step, with same NodeTest
     */
    public LocationStepInfo getStep()
    {
        return step_;
    }

    /*
     * called to add a path through the nodes to the invoked expression
     */
    public void add(Block block, Expression topExpr, Expression expr, ExpressionHolder holder,
        LocationStepInfo[] steps, int resultType, int startIndex, boolean conditional)
    {
        // Only one leading "self::node()" step without a position filter is skipped. It selects
        // the same node, so keeping it would add a needless level.
        if (startIndex < steps.length)
        {
            /*
             * - ignore self nodes without predicates (like ".")
             */
            LocationStepInfo lsInfo = steps[startIndex];
            if (lsInfo.axis == SelfAxis.INSTANCE 
            &&  lsInfo.positionFilter == 0
            &&  lsInfo.nodeTest.equals(NodeTypeTest.ALL))
            {
                startIndex++;
            }
        }
        // Once every step is consumed, the path ends at this track, so the expression is recorded
        // here instead of being passed to a child track.
        if (startIndex < steps.length)
        {
            /*
             * - get child track based on next step
             */
            LocationStepInfo lsInfo = steps[startIndex];
            AxisTrack child = axisTrackList_.get(lsInfo);
            child.add(block, topExpr, expr, holder, steps, resultType, startIndex, conditional);
        }
        else
        {
            /*
             * - create and add expression-invocation
             */
            Invocation inv = new Invocation();
            inv.holder = holder;
            inv.expr = expr;
            inv.topExpr = topExpr;
            inv.conditional = conditional;
            inv.block = block;
            inv.resultType = resultType;

            addInvocation(inv);

            // Only unconditional invocations become group blocks. addReduce keeps out any block
            // covered by another block in the list.
            if (!inv.conditional)
            {
                /*
                 * - add block to list and remove blocks that are covered
                 */
                groupBlocks_ = Block.addReduce(groupBlocks_, block);
            }
        }
    }
    /**
     * The first invocation is never promoted because the list is still empty. A later conditional
     * invocation becomes unconditional if an earlier unconditional one lies in a block containing
     * its block. An earlier conditional entry is not changed by a later unconditional one.
     */
    private void addInvocation(Invocation newInv)
    {
        if (invocations_ == null)
        {
            invocations_ = new ArrayList();
        }
        else
        if (newInv.conditional)
        {
            /*
             * - if we already have a non-conditional invocation for 
             *   a containing block, the new invocation is 
             *   supposed to be non-conditional too.
             * - this occurs i.e. if key() is called from two places, 
             *   and only one is conditionally called (by if or logical-or):
             *   - "key('k', 1) or key('k, 1)"
             */
            int count = invocations_.size();
            for (int i = 0; i < count; i++)
            {
                Invocation prev = (Invocation) invocations_.get(i);
                if (!prev.conditional)
                {
                    if (prev.block.contains(newInv.block))
                    {
                        newInv.conditional = false;
                        break;
                    }
                }
            }
        }
        invocations_.add(newInv);
    }

    /*
     * returns the number of new group-evaluations in the given block
     */
    public int countGroupEvalCandidates(Block block, int level)
    {
        // Stores this track's own count in groupEvalCandidates_, which createEvaluation reads, so
        // call this first with the same block. Only unconditional, not yet grouped invocations in
        // exactly this block count. The returned total adds the child tracks' counts.
        groupEvalCandidates_ = 0;

        int invCount = numberOfInvocations();
        for (int i = 0; i < invCount; i++)
        {
            Invocation inv = getInvocation(i);
            if (!inv.conditional && !inv.hasGroupEval)
            {
                if (inv.block == block)
                {
                    groupEvalCandidates_++;
                }
            }
        }
        // A single candidate at level 0 has nothing to share, so it is dropped. Two candidates
        // stay at 2.
        if (level == 0 && groupEvalCandidates_ == 1)
        {
            // ignore one candidate at entry-level
            groupEvalCandidates_ = 0;
        }
        return groupEvalCandidates_ + axisTrackList_.countGroupEvalCandidates(block, level);
    }

    /**
     * Builds the evaluation for this track and its children. No evaluations give null, one is
     * returned as is, and several are wrapped in a MultiEvaluation with its own completed slot.
     */
    public GroupEvaluation createEvaluation(Block block, SlotFactory factory)
    {
        EvaluationList evalList = new EvaluationList();

        if (groupEvalCandidates_ > 0)
        {
            initValueSlots(factory);
            
            GroupEvaluation eval;
            // When every invocation wants a boolean, only existence is evaluated. A track with no
            // invocations also counts as boolean-only.
            if (hasOnlyBooleanInvocations())
            {
                eval = new ExistsEvaluation(completedSlot_, valueSlot_);
            }
            else
            {
                eval = new ValueEvaluation(completedSlot_, valueSlot_);
            }
            evalList.add(eval);

            // - mark candidates as "hasGroupEval"
            int count = numberOfInvocations();
            for (int i = 0; i < count; i++)
            {
                Invocation inv = getInvocation(i);
                if (block.contains(inv.block))
                {
                    inv.hasGroupEval = true;
                }
            }
            if (factory.debug && eval != null)
            {
                char c = (eval instanceof ExistsEvaluation) ? 'E' : 'V';
                System.out.print(" "+c+'['+valueSlot_+']');
            }
        }
        /*
         * - recurrency through axis evaluations
         */
        axisTrackList_.createEvaluations(block, factory, evalList);

        GroupEvaluation eval = null;

        if (evalList.size() == 0)
        {
            eval = null;
        }
        else 
        if (evalList.size() == 1)
        {
            eval = evalList.get(0);
        }
        else
        {
            eval = new MultiEvaluation(factory.getNextCompletedSlot(),
                evalList.toArray());
        }
        // A track without a step sets no node test. A position slot is only taken when the step
        // has a position filter.
        if (eval != null && step_ != null)
        {
            /*
             * - end evaluation is test for node(s), and for boolean case, only done 
             *   if there are actually some invocations to group
             * - specific node-tests are only tested as last elements
             */
            initPositionSlot(factory);

            eval.setNodeTest(step_.nodeTest, step_.axis.getPrincipalNodeType(),
                step_.positionFilter, positionSlot_);
        }

        return eval;       
    }

    /*
     * replaces all expressions that will be called multiple times
     */
    public void createExpressions(SlotFactory factory)
    {
        // Must run after createEvaluation, because GroupExpr reads the value slot assigned there.
        // Marked invocations read the grouped value. Otherwise, with two or more invocations on
        // this track, all share one caching slot pair so the value is computed once. A lone
        // unmarked invocation is left unchanged.
        int invCount = numberOfInvocations();
        boolean firstInv = true;
        
        for (int i = 0; i < invCount; i++)
        {
            Invocation inv = getInvocation(i);
            
            // - replace expression with caching expression or grouping expression
            Expression newExpr = null;
            boolean isGrouped = false;

            if (inv.hasGroupEval)
            {
                // - has a candidate for grouping
                newExpr = new GroupExpr(inv.expr, valueSlot_);
                isGrouped = true;
            }
            else
            if (invCount > 1)
            {
                // - has multiple invocations - apply caching
                initValueSlots(factory);
                newExpr = new CachingExpr(inv.expr, valueSlot_, completedSlot_);
            }
            if (newExpr != null)
            {
                inv.holder.replaceExpression(inv.expr, newExpr);
                if (factory.debug)
                {
                    // The header line is printed only once, before the first replacement.
                    if (firstInv)
                    {
System.out.println("- replaced expr ["+valueSlot_+"]: \""+inv.expr+'"');
                    }
System.out.println("  . "+(isGrouped ? "grouped" : "caching")+" in expr: \"" + inv.topExpr + '"');
                }
                firstInv = false;
            }
        }
        // - recurrency through selection slots
        axisTrackList_.createExpressions(factory);
    }
    
    private boolean hasOnlyBooleanInvocations()
    {
        // Returns true for an empty invocation list.
        int invCount = numberOfInvocations();
        for (int i = 0; i < invCount; i++)
        {
            Invocation inv = getInvocation(i);
            if (inv.resultType != XObject.TYPE_BOOLEAN)
            {
                return false;
            }
        }
        return true;
    }

    private void initValueSlots(SlotFactory factory)
    {
        // Allocates the value and completed slots as a pair, once per track. A value of -1 means
        // not yet allocated, so grouping and caching reuse the same slots.
        if (valueSlot_ == -1)
        {
            valueSlot_ = factory.getNextValueSlot();
            completedSlot_ = factory.getNextCompletedSlot();
        }
    }
    private void initPositionSlot(SlotFactory factory)
    {
        if (positionSlot_ == -1 
        &&  step_ != null 
        &&  step_.hasPositionFilter())
        {
            positionSlot_ = factory.getNextPositionSlot();
        }
    }

    private int numberOfInvocations()
    {
        return (invocations_ == null) ? 0 : invocations_.size();
    }
    private Invocation getInvocation(int i)
    {
        return (Invocation) invocations_.get(i);
    }
    
    /**
     * One recorded call. expr is what gets replaced inside holder, and topExpr is the outermost
     * expression, read here only for debug output. A resultType of TYPE_BOOLEAN means boolean.
     */
    private static class Invocation
    {
        public Expression expr;
        public Expression topExpr;
        public ExpressionHolder holder;
        public Block block;
        public int resultType;
        public boolean conditional;
        public boolean hasGroupEval;
    }

    private AxisTrackList axisTrackList_    = new AxisTrackList();
    private ArrayList invocations_;
    private LocationStepInfo step_;
    private ArrayList groupBlocks_;

    private int valueSlot_                  = -1;
    private int completedSlot_              = -1;
    private int positionSlot_               = -1;
    private int groupEvalCandidates_;
}
