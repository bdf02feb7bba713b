/*
 * Collects group evaluations, ignoring nulls and creating the backing list only when the first one
 * arrives.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xslt11.expr.group.GroupEvaluation;

import java.util.ArrayList;

public class EvaluationList {
  public void add(GroupEvaluation evaluation) {
    if (evaluation != null) {
      if (list_ == null) list_ = new ArrayList();
      list_.add(evaluation);
    }
  }
  
  public GroupEvaluation[] toArray() {
    // Returns null rather than an empty array when nothing was added; AxisTrack tests for this to
    // skip building a traversal.
    if (list_ == null) {
      return null;
    } else {
      GroupEvaluation[] array = new GroupEvaluation[list_.size()];
      list_.toArray(array);
      return array;
    }
  }

  public GroupEvaluation get(int index) {
    return (GroupEvaluation) list_.get(index);
  }

  public int size() {
    return (list_ == null) ? 0 : list_.size();
  }
  
  private ArrayList list_;
}
