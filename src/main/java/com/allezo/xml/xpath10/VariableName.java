/*
 * Immutable key for an XPath variable: an interned name with an index and a global flag.
 */
package com.allezo.xml.xpath10;

public class VariableName
{
    public VariableName(String name, int index, boolean isGlobal) {
        // Interning lets equal names share one String instance; a null name throws here.
        name_ = name.intern();
        index_ = index;
        isGlobal_ = isGlobal;
    }
    
    public String   getName()           { return name_; }
    public int      getIndex()          { return index_; }
    public boolean  isGlobal()          { return isGlobal_; }
    
    /**
     * Hashes on the name alone while equals also compares index and flag, so equal keys always
     * share a hash.
     */
    public int hashCode() { return name_.hashCode(); }
    
    public boolean equals(Object object) {
        if (object instanceof VariableName) {
            VariableName vn = (VariableName) object;
            return name_.equals(vn.name_) && (index_ == vn.index_) && (isGlobal_ == vn.isGlobal_);
        }
        return false;
    }
    
    public String toString() {
        return name_;
    }
    
    private final String    name_;
    private final int       index_;
    private final boolean   isGlobal_;
}
