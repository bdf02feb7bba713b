/*
 * Wraps a parsed Sort for profiling. The constructor copies the original's select, lang, data
 * type, order and case order into this subclass and makes itself the item of its ProfilerEntry.
 * Each sort call is timed between the entry's startNode and endNode around the inherited sorting.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.format.Sort;

/**
 * A <code>ProfilerItem</code> representating a Sort.
 */
class SortItem extends Sort implements ProfilerItem {

    /**
     * Creates a new <code>SortItem</code>.
     */
    public SortItem(Sort sort, ProfilerEntry entry) {
        super(sort.getSelect(), sort.getLang(), sort.getDataType(), sort.getOrder(),
            sort.getCaseOrder());
        description_ = "select=\"" + sort.getSelect() + '\"';
        entry_ = entry;
        entry.setItem(this);
    }

    /**
     * @see ProfilerItem#isParentItem
     */
    @Override
    public boolean isParentItem() {
        // Returning true makes the parse listener index this item under its own element and start
        // its parent search at that element's parent.
        return true;
    }

    /**
     * @see ProfilerItem#getType
     */
    @Override
    public String getType() {
        return "Sort";
    }

    /**
     * @see ProfilerItem#getDescription
     */
    @Override
    public String getDescription() {
        return description_;
    }

    /**
     * @see ProfilerItem#finishSetup
     */
    @Override
    public void finishSetup() {
        /* nothing to do */
    }

    /**
     * @see Sort#sort
     */
    @Override
    public synchronized XNodeSet sort(XsltContext context, XNodeSet nodeset) {
        entry_.startNode();
        XNodeSet nset = super.sort(context, nodeset);
        entry_.endNode();
        return nset;
    }

    private String description_;
    private ProfilerEntry entry_;
}
