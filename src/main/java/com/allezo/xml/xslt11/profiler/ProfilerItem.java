package com.allezo.xml.xslt11.profiler;

/**
 * Interface for an item which can be profiled.
 */
interface ProfilerItem {
	boolean isParentItem();
	String toString();
	String getType();
	String getDescription();
	/**
	 * Called once per entry after the whole stylesheet has been parsed and before any
	 * transformation runs.
	 */
	void finishSetup();
}
