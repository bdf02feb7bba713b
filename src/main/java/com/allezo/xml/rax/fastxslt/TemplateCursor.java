/*
 * A cursor that returns marker strings naming each value's buffer index instead of real node text,
 * so running a stylesheet over it yields output that Template can split. Each simple value request
 * increments a counter and records the buffer index once. Duplicated cursors share the list and
 * the counter, so requests through every copy add up to the totals the getters report.
 */
package com.allezo.xml.rax.fastxslt;

import com.allezo.xml.NodeType;
import com.allezo.xml.cursor.CursorProperties;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.rax.RaxDocument;
import com.allezo.xml.rax.cursor.RaxCursor;

import java.util.ArrayList;

/**
 * Collect all value requests.
 */
class TemplateCursor extends RaxCursor {
    
    public TemplateCursor(RaxDocument document, CursorProperties props) {
        super("", document, props);
        valueBufferIndexes_ = new ArrayList();
        counter_ = new Counter();
    }

    protected TemplateCursor(TemplateCursor cursor) {
        super(cursor);
        // The list and counter are shared by reference, so values requested through a duplicate
        // are recorded in the original.
        valueBufferIndexes_ = cursor.valueBufferIndexes_;
        counter_ = cursor.counter_;                
    }

    public String getNodeValue() {
        // Elements and the root expand into the markers of their descendant text nodes; every
        // other node type yields one marker.
        switch (getNodeType()) {
            case NodeType.ELEMENT:
            case NodeType.ROOT:
                return getComplexValue();

            default:
                return getSimpleValue();
        }
    }
    
    
    private String getSimpleValue() {
        // Counted on every call, even for an index already recorded, so the count matches the
        // number of markers emitted.
        counter_.count++;
        int bufferIndex = getNodeSerialId();
        Integer index = new Integer(bufferIndex);
        // Keeps only first occurrences in request order; Template sorts them later.
        if (!valueBufferIndexes_.contains(index)) {
            valueBufferIndexes_.add(index);
        }
        
        return Template.START_TOKENREF
                + bufferIndex
                + Template.END_TOKENREF;
    }
    
    
    private String getComplexValue() {
        StringBuffer s = new StringBuffer();
        // Saves the position so scanning the subtree leaves the caller's cursor where it was after
        // popPosition.
        pushPosition();
        
        // level counts open elements starting from the current node. Example: for <a>x<b>y</b></a>
        // it goes 1, stays 1 at x, reaches 2 at b, stays at y, then drops to 1 and 0, yielding two
        // markers. Other node types are ignored, and the loop also ends when no next node exists.
        int level = 1;
        while (level > 0 && toNextNode()) {
            switch (getNodeType()) {
                case NodeType.ELEMENT:
                    level++;
                    break;
                    
                case NodeType.TEXT:
                    s.append(getSimpleValue());
                    break;
                    
                case NodeType.ELEMENT_END:
                    level--;
                    break;
            }
        }
        
        popPosition();
        return s.toString();
    }    
    
  
    public XmlCursor duplicate() {
        // The copy shares the recorded indexes and counter with this cursor.
        return new TemplateCursor(this);
    }
  
  
    public int getValueRequestCount() {
        return counter_.count;
    }
    
    
    /**
     * Returns a new array snapshot in first-request order.
     */
    public Integer[] getValueBufferIndexes() {
        Integer[] indexes = new Integer[valueBufferIndexes_.size()];
        valueBufferIndexes_.toArray(indexes);
        return indexes;
    }
    
    
    private static class Counter {
        int count;
    }
    
    
    private ArrayList valueBufferIndexes_;
    private Counter counter_;
}
