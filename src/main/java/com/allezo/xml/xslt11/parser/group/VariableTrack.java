/*
 * Keeps, for one XPath variable, the location paths that start from references to that variable,
 * and turns them into a single grouped traversal of the variable's value. add routes each path
 * into an AxisTrackList keyed by the first step after the variable reference.
 * countGroupEvalCandidates must run before createGroupEvalTemplate, because its count is cached in
 * blockInvocations_ and gates the build step. The built VariableTraversal is either spliced into
 * the block's template chain just after the matching VariableBind or handed back to the caller.
 * Tracks for different variables are chained through next_.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xpath10.Variable;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xslt11.expr.group.GroupEvaluation;
import com.allezo.xml.xslt11.expr.group.VariableTraversal;
import com.allezo.xml.xslt11.template.GroupEvalTemplate;
import com.allezo.xml.xslt11.template.Template;
import com.allezo.xml.xslt11.template.VariableBind;

import java.util.List;

class VariableTrack
{
    /**
     * The new node links itself after previous by overwriting previous.next_, so previous is
     * expected to be the current tail of the chain.
     */
    public VariableTrack( VariableTrack previous, Variable var )
    {
        variable_ = var;
        if ( previous != null )
            previous.next_ = this;
    }

    public VariableTrack next()
    {
        return next_;
    }

    public Variable getVariable()
    {
        return variable_;
    }

    /**
     * Variables are matched by identity, not equals, so two distinct Variable objects with the
     * same name get separate tracks.
     */
    public boolean covers( Variable var )
    {
        return variable_ == var;
    }

    /**
     * steps must hold at least two entries; the axis tracks start at index 1, which is also passed
     * on as the starting depth.
     */
    public void add( Block block, Expression topExpr, Expression expr,
                                ExpressionHolder holder,
                                LocationStepInfo [] steps,
                                int resultType, boolean conditional )
    {
        // steps[0] is the variable reference itself
        LocationStepInfo info = steps[1];
        AxisTrack axisTrack = axisTrackList_.get( info );
        axisTrack.add( block, topExpr, expr, holder, steps, resultType, 1, conditional );
    }

    public int countGroupEvalCandidates( Block block, int rootPathLength )
    {
        // The count is stored as well as returned, because createGroupEvalTemplate builds nothing
        // while it is zero.
        return blockInvocations_ =
            axisTrackList_.countGroupEvalCandidates( block, rootPathLength );
    }

    public GroupEvaluation createGroupEvalTemplate( Block block, SlotFactory slotFactory,
                                                    List groupEvalTemplates )
    {
        // This stays zero when countGroupEvalCandidates was never called or found no candidates,
        // and null is returned.
        if ( blockInvocations_ > 0 )
        {
            EvaluationList list = new EvaluationList();
            axisTrackList_.createEvaluations( block, slotFactory, list );
            GroupEvaluation[] evals = list.toArray();
            // A null array means the axis tracks produced no evaluations, so no traversal is
            // built.
            if ( evals != null )
            {
                GroupEvaluation variableTraversal =
                    new VariableTraversal(
                                slotFactory.getNextCompletedSlot(),
                                variable_,
                                evals );
                Template varBind = findVariableBind( block.getTemplate() );
                // When the variable is bound in this block, the traversal runs as a template right
                // after the binding, so that it sees the bound value.
                if ( varBind != null )
                {
                    Template template = new GroupEvalTemplate( variableTraversal );
                    varBind.insertAfter( template );
                    if ( groupEvalTemplates != null )
                        groupEvalTemplates.add( template );
                    // Once inserted into the chain, the traversal is not returned, so the caller
                    // does not schedule it a second time.
                    variableTraversal = null;
                }
                return variableTraversal;
            }
        }
        return null;
    }

    private Template findVariableBind( Template template )
    {
        while ( template != null )
        {
            if ( template instanceof VariableBind )
            {
                Variable var = ((VariableBind) template).getVariable();
                // Identity again, matching covers.
                if ( var == variable_ )
                    return template;
            }
            template = template.getNext();
        }
        return null;
    }

    public void createExpressions( SlotFactory slotFactory )
    {
        axisTrackList_.createExpressions( slotFactory );
    }

    private Variable variable_ ;
    private VariableTrack next_ ;
    private AxisTrackList axisTrackList_ = new AxisTrackList();
    private int blockInvocations_ ;
}
