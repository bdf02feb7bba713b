/*
 * Wraps a Pattern so every match call is bracketed by the peer's startNode and endNode calls while
 * the real test is left to the wrapped pattern. The profiler report shows it with the type
 * "Pattern" and its source text as the description.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.pattern.ProxyPattern;

class ProfilerPattern extends ProxyPattern implements ProfilerItem {

    public ProfilerPattern(Pattern pattern, String source, ProfilerItemPeer peer) {
        super(pattern);
        source_ = source;
        peer_ = peer;
        // Registering here means the peer can reach this item's type and description as soon as
        // construction ends.
        peer_.setItem(this);
    }

    public int getItemIndex() {
        return index_;
    }

    /**
     * A pattern match is reported as a leaf, not as a parent of other items.
     */
    public boolean isParentItem() {
        return false;
    }

    public boolean match(XPathContext cx) {
        peer_.startNode();
        boolean result = pattern_.match(cx);
        peer_.endNode();
        return result;
    }

    public String getType() {
        return "Pattern";
    }

    public String getDescription() {
        return source_;
    }

    public ProfilerItemPeer getPeer() {
        return peer_;
    }

    private ProfilerItemPeer peer_;
    private String source_;
    private int index_;
    private String display_;

}
