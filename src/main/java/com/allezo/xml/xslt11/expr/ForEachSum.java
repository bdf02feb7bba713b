/*
 * Accumulates a running total in one slot of the current counter frame, while taking its function
 * type and text from the wrapped sum function.
 */
package com.allezo.xml.xslt11.expr;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xpath10.expr.Expression;
import com.allezo.xml.xpath10.expr.function.Function;
import com.allezo.xml.xpath10.expr.function.FunctionType;
import com.allezo.xml.xpath10.expr.function.NumericFunction;
import com.allezo.xml.xslt11.XsltContext;

public class ForEachSum extends NumericFunction
{
  private Function sum_;
  private int slot_;

  public ForEachSum(Function sum, Expression value, int slot)
  {
    this.sum_ = sum;
    this.slot_ = slot;
    setArguments(new Expression[] { value });
  }

  public FunctionType getFunctionType()
  {
    return this.sum_.getFunctionType();
  }

  public double toNumberValue(XPathContext context)
  {
    CounterFrame frame = XsltContext.cast(context).getCounterFrame();
    // Returns the total before adding this call's value: with the slot at 0 and values 2 then 3,
    // calls return 0 then 2 and leave 5.
    double result = frame.values[this.slot_];
    frame.values[this.slot_] = (result + getArgument(0).toNumberValue(context));
    return result;
  }

  public String toString()
  {
    return this.sum_.toString();
  }
}
