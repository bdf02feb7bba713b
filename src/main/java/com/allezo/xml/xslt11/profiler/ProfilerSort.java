/*
 * Stands in for a Sort by copying its select, lang, data-type, order and case-order into the
 * superclass, then times each sort call through the peer. Its description quotes the select
 * expression, so select name gives select="name".
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.xpath10.object.XNodeSet;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.format.Sort;

class ProfilerSort extends Sort implements ProfilerItem {

    public ProfilerSort(Sort sort, ProfilerItemPeer peer) {
        super(sort.getSelect(), sort.getLang(), sort.getDataType(), sort.getOrder(), sort.getCaseOrder());
        description_ = "select=\"" + sort.getSelect() + '"';
        peer_ = peer;
        peer_.setItem(this);
    }

    /**
     * Marked as a parent item in the profiler tree, unlike a pattern.
     */
    public boolean isParentItem() {
        return true;
    }

    public String getType() {
        return "Sort";
    }

    public String getDescription() {
        return description_;
    }

    public ProfilerItemPeer getPeer() {
        return peer_;
    }

    /**
     * The peer calls bracket the inherited sort, so the recorded node covers the whole sort of the
     * node set.
     */
    public synchronized XNodeSet sort(XsltContext cx, XNodeSet nodeSet) {
        peer_.startNode();
        XNodeSet result = super.sort(cx, nodeSet);
        peer_.endNode();
        return result;
    }

    private String description_;
    private ProfilerItemPeer peer_;

}
