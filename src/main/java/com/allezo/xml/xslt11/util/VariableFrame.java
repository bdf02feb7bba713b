package com.allezo.xml.xslt11.util;

import com.allezo.xml.xpath10.object.XObject;

/**
 * Stack frame of variable values, linked to previous and next frames
 */
public class VariableFrame
{
    private XObject[] values_;
    private VariableFrame next_;
    private VariableFrame prev_;

    public VariableFrame(int size) {
        values_ = new XObject[size];
    }

    /**
     * Clears the values of the frame one level deeper, not this frame's own values. It then
     * relinks prev to this frame, so prev.next() reuses it without allocating.
     */
    public VariableFrame prev() {
        if (prev_ == null) {
            throw new IllegalStateException("previous variable set is null");
        }
        // clear allocated next frame
        if (next_ != null) {
            next_.clear();
        }
        // link from prev to next frame
        prev_.next_ = this;
        return prev_;
    }

    /**
     * A new frame has the same size as this one. A reused frame is unlinked, so prev() on it sets
     * the link again.
     */
    public VariableFrame next() {
        if (next_ == null) {
            // create new frame
            final VariableFrame vs = new VariableFrame(values_.length);
            vs.prev_ = this;
            return vs;
        }
        final VariableFrame vs = next_;
        next_ = null; // clear link

        return vs;
    }

    public XObject[] getValues() {
        return values_;
    }

    public XObject[] setValues(XObject[] values) {
        final XObject[] prevValues = values_;
        values_ = values;
        return prevValues;
    }

    /**
     * Clear all values in this variable set
     */
    private void clear() {
        for (int i=values_.length-1; i>=0; --i) {
            values_[i] = null;
        }
    }
}
