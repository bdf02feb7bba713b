/*
 * Builds the expression for a list of XPath union operands, folding location steps together so
 * fewer steps have to run. createUnion removes every LocationStep from the caller's list and joins
 * simple steps whose axes merge into one step with a combined node test. Filtered steps with
 * mergeable axes and equal node tests become one step whose filters are joined by or. The
 * remaining steps are sorted by axis field, each run with equal fields is chained as Union, and
 * several runs are wrapped in a DistinctUnion. Both merge passes set merged-away slots of the
 * shared step array to null, and every later pass skips them.
 */
package com.allezo.xml.xpath10.expr.path;

import com.allezo.xml.xpath10.axis.Axis;
import com.allezo.xml.xpath10.axis.NodeTestList;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.compare.EqualsNumbers;
import com.allezo.xml.xpath10.expr.function.Position;
import com.allezo.xml.xpath10.expr.operator.Or;
import com.allezo.xml.xpath10.object.Equality;

import com.allezo.xml.xpath10.object.XObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A factory of unions that tries to merge Location Steps.
 */
public class UnionFactory {

  /**
   * Create a union of the given expressions.
   */
  public static Expression createUnion(ArrayList expressions) {
    // The caller's list is changed: location steps are removed from it, so the loop below sees
    // only the other operands and chains them left-nested onto the step union in list order. An
    // empty list yields null.
    Expression result = null;
    LocationStep[] locations = extractLocationSteps(expressions);
    if (locations != null) {
      // builds a union of location steps
      result = createStepUnion(locations);
    }
    for (int f = 0; f < expressions.size(); ++f) {
      Expression expr = (Expression)expressions.get(f);
      result = (result == null) ? expr : new Union(result, expr);
    }
    return result;
  }

  /**
   * Returns a list of location steps extracted from the list of expressions
   */
  private static LocationStep[] extractLocationSteps(ArrayList expressions) {
    ArrayList steps = null;
    // f advances only when nothing was removed, because remove shifts the next element into slot
    // f.
    for (int f = 0; f < expressions.size(); ) {
      int count = 0;
      Expression expr = (Expression)expressions.get(f);
      if (expr instanceof LocationStep) {
        if (steps == null) {
          steps = new ArrayList();
        }
        steps.add(expr);
        expressions.remove(f);
      } else {
        ++f;
      }
    }
    // return null if no location steps found
    return (steps == null) ? null :
           (LocationStep[])steps.toArray(new LocationStep[steps.size()]);
  }

  private static Expression createStepUnion(LocationStep[] steps) {
    if (steps.length == 1) {
      return steps[0];
    } else {
      // first merge simple steps with mergeable axes
      mergeSimpleLocationSteps(steps);
      // then merge filtered steps with the same node-test
      mergeFilteredLocationSteps(steps);
      // sort by axis field
      Arrays.sort(steps, new FieldComparator());
      // merge expressions having the same axis field
      Expression[] expr = mergeSameFieldExpressions(steps);
      return (expr.length == 1) ? expr[0] : new DistinctUnion(expr);
    }
  }

  /**
   * nodeTests is one buffer, cleared and reused for each starting step; the last slot has no later
   * step to merge with, hence the bound of length - 1.
   */
  private static void mergeSimpleLocationSteps(LocationStep[] steps) {
    NodeTestList nodeTests = new NodeTestList();
    for (int f = 0; f < steps.length - 1; ++f) {
      if (steps[f] instanceof SimpleLocationStep) {
        mergeSimpleLocationSteps(steps, f, nodeTests);
      }
    }
  }

  private static void mergeSimpleLocationSteps(LocationStep[] steps,
                                               int index, 
                                               NodeTestList nodeTests) 
  {
    SimpleLocationStep step = (SimpleLocationStep)steps[index];
    Axis axis = step.getAxis();
    boolean merge = false;
    nodeTests.clear();
    nodeTests.add(step.getNodeTest());
    // Each later step must merge with the axis accumulated so far, not with the starting step's
    // axis. A step that merges is nulled out, so instanceof skips it when a later start index
    // reaches it.
    for (int f = index+1; f < steps.length; ++f) {
      if (steps[f] instanceof SimpleLocationStep) {
        SimpleLocationStep s = (SimpleLocationStep)steps[f];
        Axis merged = axis.merge(s.getAxis());
        if (merged != null) {
          merge = true;
          axis = merged;
          nodeTests.add(s.getNodeTest());
          steps[f] = null;
        }
      }
    }
    if (merge) {
      // replace merged locations with a merged location
      steps[index] = new SimpleLocationStep(axis, nodeTests.toNodeTest());
    }
  }

  private static void mergeFilteredLocationSteps(LocationStep[] steps) {
    boolean[] mergeExpr = new boolean[steps.length];
    for (int f = 0; f < steps.length - 1; ++f) {
      if (steps[f] instanceof FilteredLocationStep) {
        mergeFilteredLocationSteps(steps, f, mergeExpr);
      }
    }
  }

  private static void mergeFilteredLocationSteps(LocationStep[] steps,
                                                 int index, 
                                                 boolean[] mergeExpr) 
  {
    FilteredLocationStep step = (FilteredLocationStep)steps[index];
    Axis axis = step.getAxis();
    boolean merge = false;
    // clear mergeExpr
    for (int f = 0; f < mergeExpr.length; ++f) {
      mergeExpr[f] = false;
    }
    // A candidate needs an axis that merges with the accumulated one and a node test equal to the
    // starting step's. The starting step's filter must also not have the variable result type.
    // Matches are only marked here, because the merged step may still fail to be created.
    for (int f = index+1; f < steps.length; ++f) {
      if (steps[f] instanceof FilteredLocationStep) {
        FilteredLocationStep s = (FilteredLocationStep)steps[f];
        Axis merged = axis.merge(s.getAxis());
        // result type 4 is boolean
        if (merged != null &&
            step.getNodeTest().equals(s.getNodeTest()) &&
            step.getFilter().getResultType() != XObject.TYPE_VARIABLE)
        {
          merge = true;
          axis = merged;
          mergeExpr[f] = true;
        }
      } 
    }
    if (merge) {
      Expression expr = mergeFilter(null, step.getFilter());
      // merge steps in mergeSet
      for (int f = 0; f < mergeExpr.length; ++f) {
        if (mergeExpr[f]) {
          expr = mergeFilter(expr, steps[f].getFilter());
        }
      }
      // the creation may return null
      FilteredLocationStep newStep = FilteredLocationStep.create(
        new SimpleLocationStep(axis, step.getNodeTest()), 
        expr);
      // When create returns null, no slot is changed, so the marked steps stay as separate
      // operands.
      if (newStep != null) {
        steps[index] = newStep;
        // null-out the merged steps
        for (int f = 0; f < mergeExpr.length; ++f) {
          if (mergeExpr[f]) {
            steps[f] = null;
          }
        }
      }
    }
  }

  /**
   * In a predicate a number n means position() = n, but inside an or it would be turned into a
   * boolean. So numbers are rewritten first: filters 1 and 3 become position() = 1 or position() =
   * 3.
   */
  private static Expression mergeFilter(Expression expr, Expression filter) {
    // result type 1 is number: turn it into a position() test
    if (filter.getResultType() == XObject.TYPE_NUMBER) {
      filter = new EqualsNumbers(new Position(), Equality.EQUAL, filter);
    }
    return (expr == null) ? filter : (Expression)new Or(expr, filter); 
  }

  private static Expression[] mergeSameFieldExpressions(LocationStep[] steps) {
    ArrayList expressions = new ArrayList();
    for (int f = 0; f < steps.length;) {
      Expression expr = steps[f];
      Axis axis = steps[f].getAxis();
      int run = f+1;
      // After sorting, null slots sit at the end, so continuing past them lets the last run reach
      // the array end. A non-null step with a different axis field starts the next run.
      for (; run < steps.length; ++run) {
        LocationStep s = steps[run];
        if (s == null) {
          continue;
        } else if (steps[run].getAxis().compareFields(axis) != 0) {
          break;
        } else {
          expr = new Union(expr, s);
        }
      }
      expressions.add(expr);
      f = run;
    }
    Expression[] expr = new Expression[expressions.size()];
    expressions.toArray(expr);
    return expr;
  }

  /**
   * Compares Location Steps by axis field.
   */
  private static class FieldComparator implements Comparator {
    
    /**
     * Nulls sort after every step, so slots emptied by merging gather at the end, where
     * mergeSameFieldExpressions skips them.
     */
    public int compare(Object arg1, Object arg2) {
      if (arg1 == null) { 
        return 1; 
      }
      if (arg2 == null) { 
        return -1; 
      }
      LocationStep step1 = (LocationStep)arg1;    
      LocationStep step2 = (LocationStep)arg2;
      return step1.getAxis().compareFields(step2.getAxis());
    }
    
  } // FieldComparator
  
}
