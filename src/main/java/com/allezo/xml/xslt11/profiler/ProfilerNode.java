/*
 * One timed invocation of a profiled entry, linked to its enclosing invocation. Elapsed time is
 * added to the parent's child time and to the entry's statistics, so inherent time is total minus
 * child time, e.g. 10 minus 7 gives 3.
 */
package com.allezo.xml.xslt11.profiler;

class ProfilerNode {
	public static final ProfilerNode DUMMY_NODE = new ProfilerNode();
	
	private long totalTime_, childTime_;
	private ProfilerNode parent_;
	private ProfilerEntry entry_;
	/**
	 * The dummy root keeps -1, so top-level nodes get level 0.
	 */
	private int level_ = -1;
	
	private ProfilerNode() {
	}
	
	public ProfilerNode(ProfilerNode parent, ProfilerEntry entry) {
		parent_ = parent;
		entry_ = entry;
		level_ = parent.level_ + 1;
	}

	public ProfilerNode getParent() {
		return parent_;
	}

	public void startTiming() {
		// Holds the start timestamp until endTiming replaces it with the elapsed time.
		totalTime_ = System.nanoTime();
	}
	
	public void endTiming() {
		setTime(System.nanoTime() - totalTime_);
	}
	
	public void setTime(long totalTime) {
		totalTime_ = totalTime;
		if (parent_ != null)
			parent_.childTime_ += totalTime_;
		// Negative times are recorded as zero in the entry's statistics.
		entry_.addCallStats(Math.max(0L, totalTime_));
	}
	
	public long getTotalTime() {
		return totalTime_;
	}

	public long getChildTime() {
		return childTime_;
	}
	
	public long getInherentTime() {
		return totalTime_ - childTime_;
	}
	
	public int getLevel() {
		return level_;
	}
	
	public ProfilerEntry getEntry() {
		return entry_;
	}
}
