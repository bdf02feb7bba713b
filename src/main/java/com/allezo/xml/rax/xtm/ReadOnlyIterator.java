package com.allezo.xml.rax.xtm;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This iterator is used when the user asks for a collection
 * of underlying HashMap values.  HashMap.values() 
 * returns an Iterator that supports remove, but we don't 
 * want the user of the Iterator to remove from our 
 * collection. This class delegates <code>hasNext()</code> and
 * <code> next()</code> to the underlying iterator but does
 * not support remove(), so that we can keep our objects safe 
 * from the user.
 */
class ReadOnlyIterator implements Iterator {
    public ReadOnlyIterator(HashMap map) {
        // This iterates the map's live values view; changing the map during iteration makes next()
        // throw ConcurrentModificationException.
        values_ = map.values().iterator();
    }
    
    public boolean hasNext() {
        return values_.hasNext();
    }

    public Object next() {
        return values_.next();
    }

    public void remove() {
        // Removal is always refused, so the registry changes only through its owning class.
        throw new UnsupportedOperationException();
    }
    
    private Iterator values_;
}
