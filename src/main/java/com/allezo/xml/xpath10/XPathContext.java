/*
 * Holds the evaluation context for XPath: the current cursor, position and size live in a stack of
 * State frames, and variable values live in a lazily created map keyed by name. startNewState
 * pushes a frame linked to the current one, and restoreState pops back to that saved frame, so
 * each start must be paired with one restore. Position and size are read and written on the top
 * frame only.
 */
package com.allezo.xml.xpath10;

import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.model.Node;
import com.allezo.xml.xpath10.object.XBoolean;
import com.allezo.xml.xpath10.object.XNumber;
import com.allezo.xml.xpath10.object.XObject;
import com.allezo.xml.xpath10.object.XString;

import java.util.HashMap;

public class XPathContext
{
    // current node context data
    public final XmlCursor getNode() { return state_.cursor_; }
  
    public final void setNode(XmlCursor cursor) { state_.cursor_ = cursor; }
    
    public final void setNode(Node node) { state_.cursor_ = node == null? null : node.toCursor(); }
    
    /**
     * Moves to the next node and advances the proximity position by one, for example from 1 to 2;
     * the size is unchanged.
     */
    public final void setNextNode(XmlCursor cursor) {
        state_.cursor_ = cursor;
        state_.incPosition();
    }

    // current node list data
    public final int getPosition() { return state_.getPosition(); }
    
    public final void setPosition(int position) { state_.setPosition(position); }

    public final int getSize() { return state_.getSize(); }

    public final void setSize(int size) { state_.setSize(size); }

    // state accessors
    public final void startNewState() {
        State oldState = state_;
        state_ = new State();
        state_.setPrevious(oldState); 
    }

    /**
     * Pushes the given frame; its previous link is overwritten with the current frame.
     */
    public final void startNewState(State state) {
        State oldState = state_;
        state_ = state;
        state_.setPrevious(oldState); 
    }
    
    /**
     * Pops to the linked frame. The first frame has no previous link, so an unmatched restore
     * leaves the state null.
     */
    public final void restoreState() {
        state_ = state_.getPrevious();
    }

    /**
     * Looks up by getName() only, so index and global flag are ignored; returns null when nothing
     * has been bound.
     */
    public XObject  getVariable(VariableName name) {
        // variables are bound by their string name
        return (variables_ == null || name == null)? null : (XObject) variables_.get(name.getName());
    }

    public void setVariable(String name, boolean value) { setVariable(name, XBoolean.getBoolean(value)); }

    public void setVariable(String name, String value) {
        if (value == null)
            throw new IllegalArgumentException("value is null");

        setVariable(name, new XString(value));
    }

    public void setVariable(String name, double value) { setVariable(name, new XNumber(value)); }

    /**
     * Rejects a null value, creates the map on first use and replaces any earlier binding of the
     * same name.
     */
    public void setVariable(String name, XObject value) {
        if (value == null)
            throw new IllegalArgumentException("value is null");

        if (variables_ == null)
            variables_ = new HashMap();
            
        variables_.put(name, value);
    }

    public void clearVariables() {
        if (variables_ != null)
            variables_.clear();
    }
  
    public void clearVariable(String name) {
        if (variables_ != null)
            variables_.remove(name);
    }

    public static class State
    {
        public int getSize() { return size_; }
        public void setSize(int size) { size_ = size; }

        public int getPosition() { return position_; }
        public void setPosition(int position) { position_ = position; }
        public void incPosition() { ++position_; }

        public State getPrevious() { return previous_; }
        public void setPrevious(State previous) { previous_ = previous; }

        public String toString() { return "cursor=" + cursor_ + ", pos=" + position_ + ", size=" + size_; }

        // node data
        protected XmlCursor cursor_;

        // list data
        private int size_;
        private int position_;
        private State previous_;
    }

    private XPathContext.State state_ = new XPathContext.State();
    
    // variable bindings
    private HashMap variables_;
}
