package com.allezo.xml.xslt11.profiler;

/**
 * Represents a <code>ProfilerItem</code> which describes a whole
 * XSLT transformation.
 */
class TransformationItem implements ProfilerItem {
    
    /**
     * The given file string is returned unchanged as the description of the whole transformation.
     */
    public TransformationItem(String file) {
        file_ = file;
    }
    
    /*----------------------- IMPLEMENTED API -----------------------*/
    
    /**
     * @return <code>true</code>.
     */
    public boolean isParentItem() {
        return true;
    }
    
    public String getType() {
        return "Transformation";
    }
    
    public String getDescription() {
        return file_;
    }
    
    public void finishSetup() {
        /* do nothing */
    }
    
    /*----------------------- FIELDS -----------------------*/
    
    private String file_;
}

// end of TransformationItem.java
