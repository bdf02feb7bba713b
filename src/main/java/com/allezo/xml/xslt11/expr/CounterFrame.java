/*
 * Holds a fixed number of numeric slots per frame, linked to the previous frame to form a stack.
 */
package com.allezo.xml.xslt11.expr;

public class CounterFrame
{
  public final double[] values;
  private CounterFrame previous_;

  public CounterFrame(CounterFrame previous, int slots)
  {
    this.previous_ = previous;
    this.values = new double[slots];
  }

  public CounterFrame getPrevious()
  {
    return this.previous_;
  }
}
