/*
 * Holds the head of the AxisTrack chain and routes each location step to the first track that
 * covers it, adding a new track at the end when none does. The counting, evaluation and expression
 * passes each walk the chain from the head in order.
 */
package com.allezo.xml.xslt11.parser.group;

public class AxisTrackList {
  public AxisTrack get(LocationStepInfo stepInfo) {
    if (head_ == null) {
      return head_ = new AxisTrack(null, stepInfo);
    } else {
      AxisTrack axisTrack = head_;

      while (true) {
        // covers may widen a track's axis as a side effect, so the order in which steps arrive
        // affects which track absorbs a later step.
        if (axisTrack.covers(stepInfo)) return axisTrack;

        if (axisTrack.next() != null) {
          axisTrack = axisTrack.next();
        } else {
          // chain end reached, add new link to chain:
          return new AxisTrack(axisTrack, stepInfo);
        }
      }
    }
  }

  public int countGroupEvalCandidates(Block currentBlock, int pathStartIndex) {
    int result = 0;
    // The caller's index is raised by one before it reaches the tracks; NodeContext passes 0, so
    // top-level tracks see 1, where AxisTrack drops a lone invocation.
    pathStartIndex++;

    AxisTrack axisTrack = head_;
    while (axisTrack != null) {
      result += axisTrack.countGroupEvalCandidates(currentBlock, pathStartIndex);
      axisTrack = axisTrack.next();
    }
    return result;
  }

  public void createEvaluations(Block currentBlock, SlotFactory slotFactory,
                                         EvaluationList evaluationList) {
    AxisTrack axisTrack = head_;
    while (axisTrack != null) {
      // Tracks without candidates return null, and EvaluationList.add drops those.
      evaluationList.add(axisTrack.createEvaluation(currentBlock, slotFactory));
      axisTrack = axisTrack.next();
    }
  }

  public void createExpressions(SlotFactory slotFactory) {
    AxisTrack axisTrack = head_;
    while (axisTrack != null) {
      axisTrack.createExpressions(slotFactory);
      axisTrack = axisTrack.next();
    }
  }

  private AxisTrack head_;

}
