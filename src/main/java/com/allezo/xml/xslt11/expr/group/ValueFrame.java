package com.allezo.xml.xslt11.expr.group;

/**
 * Keeps track of computed values, completed states and item rank for
 * the current axis, like a save/restore frame for a leaf location path
 * or predicate body, ...
 */
public class ValueFrame
{
    /**
     * Preallocates the frame for a keyed expression to be processed.
     */
    public ValueFrame(int valueCount, int completedCount, int positionCount)
    {
        // Slot counts come from the caller, and every slot index used later must fall within these
        // arrays.
        values = new String[valueCount];
        completed = new boolean[completedCount];
        // With a zero position count, positions_ stays null, and increasePosition must not be
        // called on this frame.
        if (positionCount > 0)
            positions_ = new int[positionCount];
    }

    /**
     * Frames chain through previous, so an earlier frame can be reached again.
     */
    public void setPrevious(ValueFrame previous)
    {
        previous_ = previous;
    }

    public ValueFrame getPrevious()
    {
        return previous_;
    }

    void setValue(int slot, String value)
    {
        values[slot] = value;
    }

    public String getValue(int slot)
    {
        return values[slot];
    }

    void setCompleted(int slot)
    {
        completed[slot] = true;
    }

    public boolean isCompleted(int slot)
    {
        return completed[slot];
    }

    /**
     * Increase the current axis position.
     */
    public int increasePosition(int slot)
    {
        // The counter is incremented before it is returned, so the first call on a slot returns 1.
        return ++positions_[slot];
    }

    public final String[] values;
    public final boolean[] completed;

    private int[] positions_;
    private ValueFrame previous_;
}
