/*
 * Groups location steps with compatible axes into one link of a singly linked chain, and under
 * that link keeps one NodeTrack for each distinct node test and position filter. A path enters
 * through add, which picks or creates the NodeTrack for the current step and passes the rest of
 * the path to it with the next step index. countGroupEvalCandidates must run before
 * createEvaluation, because createEvaluation returns null while the cached invocation count is
 * zero or less. createEvaluation then wraps the NodeTracks' evaluations in a single AxisTraversal
 * over this track's axis.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.ExpressionHolder;
import com.allezo.xml.xslt11.expr.group.AxisTraversal;
import com.allezo.xml.xslt11.expr.group.GroupEvaluation;

import java.util.ArrayList;

class AxisTrack {
  /**
   * Constructing a track appends it after the previous one, so the chain grows through
   * construction alone.
   */
  public AxisTrack(AxisTrack previousAxisTrack, LocationStepInfo step) {
    axis_ = step.axis;
    useProximityWalker_ = step.useProximityWalker();

    if (previousAxisTrack != null) previousAxisTrack.next_ = this;
  }

  public AxisTrack next() {
    return next_;
  }
  
  public Axis getAxis() {
    return axis_;
  }

  /**
   * Only steps with the same proximity-walker setting can merge. When Axis.merge returns a
   * combined axis, this track widens its own axis to it and accepts the step; otherwise it rejects
   * the step and leaves the axis unchanged.
   */
  public boolean covers(LocationStepInfo step) {
    if (useProximityWalker_ == step.useProximityWalker()) {
      Axis combined = axis_.merge(step.axis);
      if (combined != null) {
        axis_ = combined;
        return true;
      }
    }
    return false;
  }

  public void add(Block currentBlock, Expression topExpr, Expression pathExpr,
                  ExpressionHolder pathExprHolder, LocationStepInfo[] stepInfos, int framePointer,
                  int stepIndex, boolean conditionalMode) {
    // The step at stepIndex selects the NodeTrack, which is given stepIndex + 1 so that it
    // continues with the following step.
    NodeTrack nodeTrack = getNodeTrack(stepInfos[stepIndex]);
    nodeTrack.add(currentBlock, topExpr, pathExpr, pathExprHolder, stepInfos, framePointer,
        stepIndex + 1, conditionalMode);
  }

  public int getNodeTrackCount() {
    return nodeTracks_.size();
  }

  public NodeTrack getNodeTrack(int index) {
    return (NodeTrack) nodeTracks_.get(index);
  }

  public NodeTrack getNodeTrack(LocationStepInfo stepInfo) {
    int count = getNodeTrackCount();

    for (int i = 0; i < count; i++) {
      NodeTrack nodeTrack = getNodeTrack(i);
      // A match needs an equal node test and an equal position filter, and the first match wins,
      // so repeated steps share one NodeTrack.
      if (stepInfo.hasEqualNodeFilter(nodeTrack.getStep())) return nodeTrack;
    }
    // no suitable NodeTrack found, create new one:
    NodeTrack nodeTrack = new NodeTrack(stepInfo);
    nodeTracks_.add(nodeTrack);
    return nodeTrack;
  }


  public int countGroupEvalCandidates(Block currentBlock, int pathStartIndex) {
    blockInvocations_ = 0;

    int count = getNodeTrackCount();
    for (int i = 0; i < count; i++) {
      NodeTrack nodeTrack = getNodeTrack(i);
      // The summed counts are cached in blockInvocations_, which createEvaluation checks later.
      blockInvocations_ += nodeTrack.countGroupEvalCandidates(currentBlock, pathStartIndex);
    }
    // Example: at pathStartIndex 1, the top level as counted by AxisTrackList, a total of 1 is
    // reset to 0, while a total of 2 is kept.
    if (pathStartIndex == 1 && blockInvocations_ == 1) {
      // a single invocation at the first level does not qualify as group-eval
      blockInvocations_ = 0;
    }
    return blockInvocations_;
  }

  public GroupEvaluation createEvaluation(Block currentBlock, SlotFactory slotFactory) {
    if (blockInvocations_ <= 0) return null;

    GroupEvaluation result = null;
    EvaluationList evaluationList = new EvaluationList();
    int count = getNodeTrackCount();

    for (int i = 0; i < count; i++) {
      NodeTrack nodeTrack = getNodeTrack(i);
      evaluationList.add(nodeTrack.createEvaluation(currentBlock, slotFactory));
    }
    GroupEvaluation[] evaluators = evaluationList.toArray();
    // A null array means every NodeTrack returned null, so no slot is taken from the factory and
    // null is returned.
    if (evaluators != null) {
      result =
          new AxisTraversal(slotFactory.getNextCompletedSlot(), axis_, evaluators, useProximityWalker_);
    }
    return result;
  }

  public void createExpressions(SlotFactory slotFactory) {
    int count = getNodeTrackCount();
    for (int i = 0; i < count; i++) {
      getNodeTrack(i).createExpressions(slotFactory);
    }
  }

  private ArrayList nodeTracks_ = new ArrayList(5);
  private boolean hasExpr_;
  private AxisTrack next_;

  private Axis axis_;
  private boolean useProximityWalker_;

  private int blockInvocations_;
}
