/*
 * Wraps an XSLT pattern so each match test is timed: match opens a profiler node through the
 * entry, delegates to the wrapped pattern and closes the node. The item registers itself with its
 * entry when constructed and uses the pattern's source text as its description.
 */
package com.allezo.xml.xslt11.profiler;

import com.allezo.xml.xpath10.XPathContext;
import com.allezo.xml.xslt11.pattern.Pattern;
import com.allezo.xml.xslt11.pattern.ProxyPattern;

/**
 * Profiler item for a pattern.
 */
class PatternItem extends ProxyPattern implements ProfilerItem {
	private ProfilerEntry entry_;
	private String source_;
	private int index_;
	private String display_;
	
	public PatternItem(Pattern pattern, String source, ProfilerEntry entry) {
		super(pattern);
		source_ = source;
		entry_ = entry;
		entry_.setItem(this);
	}

	public int getItemIndex() {
		return index_;
	}

	public boolean isParentItem() {
		return false;
	}

	public boolean match(XPathContext context) {
		entry_.startNode();
		boolean result = pattern_.match(context);
		entry_.endNode();
		return result;
	}

	public String getType() {
		return "Pattern";
	}

	public String getDescription() {
		return source_;
	}

	public void finishSetup() {
	}
}
