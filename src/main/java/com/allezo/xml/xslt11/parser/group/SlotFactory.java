/*
 * Hands out increasing slot indices for three independent counters: value, completed and position
 * slots. The current totals then become a ValueFrameStart describing the frame.
 */
package com.allezo.xml.xslt11.parser.group;

import com.allezo.xml.xslt11.template.ValueFrameStart;

/*
 * - produces all slots that are needed in the value-stack of a template
 */
public class SlotFactory
{
    public int getNextValueSlot()
    {
        // The post-increment returns the current count, so numbering starts at 0. After three
        // calls the counter is 3 and the next slot is 3.
        return nextValueSlot_++;
    }
    public int getNextCompletedSlot()
    {
        return nextCompletedSlot_++;
    }
    public int getNextPositionSlot()
    {
        return nextPositionSlot_++;
    }

    public ValueFrameStart createValueFrameStart()
    {
        // Passes the counts handed out so far, which equal one past the highest index of each
        // kind.
        return new ValueFrameStart(nextValueSlot_, nextCompletedSlot_, nextPositionSlot_);
    }

    public boolean hasValueSlots()
    {
        // True once any value slot has been handed out.
        return nextValueSlot_ > 0;
    }

    private int nextValueSlot_;
    private int nextCompletedSlot_;
    private int nextPositionSlot_;

    public boolean debug;
}
