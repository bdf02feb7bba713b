package com.allezo.xml.output;

/**
 * The list of attributes, optimized for fast add and lookup.
 */
public final class AttributeList {

    /**
     * Return the size of the attribute list.
     * @return the number of attributes in the list
     */
    public int size() {
        return size_;
    }
    
    /**
     * Clear the list.
     */
    public void clear() {
        size_ = 0;
    }
    
    /**
     * Add an attribute.
     * @param name attribute name
     * @param value attribute value
     */
    public void add(String name, String value) {

        // A name already in the list has its value replaced in place. Names stay unique, and each
        // keeps the slot of its first add.
        int i;
        for (i = 0; i < size_; i ++) {
            if (name.equals(names_[i])) {
                values_[i] = value;
                return;
            }
        }

        // The scan leaves i equal to size_, so this grows both arrays together only when they are
        // full. Capacity doubles: 8, 16, 32.
        if (i == capacity_) {
            capacity_ *= 2;
            String[] temp = names_;
            names_ = new String[capacity_];
            System.arraycopy(temp, 0, names_, 0, size_);
            temp = values_;
            values_ = new String[capacity_];
            System.arraycopy(temp, 0, values_, 0, size_);
        }

        names_[i] = name;
        values_[i] = value;
        size_ ++;
    }
    
    /**
     * Return the attribute name at the given index
     * @param index index
     * @return attribute name
     */
    public String getName(int index) {
        return names_[index];
    }
    
    /**
     * Return the attribute value at the given index
     * @param index index
     * @return attribute value
     */
    public String getValue(int index) {
        return values_[index];
    }


//-----------------------------------------------------------------------------
// private
//-----------------------------------------------------------------------------

    /** The size of the arrays. */
    private int capacity_ = 8;
    /** The number of attributes. */
    private int size_;
    /** The list of names. */
    private String[] names_ = new String[capacity_];
    /** The list of values. */
    private String[] values_ = new String[capacity_];
    
}
