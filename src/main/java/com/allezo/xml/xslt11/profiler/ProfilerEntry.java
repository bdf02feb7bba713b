package com.allezo.xml.xslt11.profiler;

import java.util.Comparator;

/**
 * An object which is profiled. ProfilerEntries are static and hold the main
 * caracteristics of the profiled object such as where (in the stylesheet)
 * it occured and how often it has been called and for how long.
 */
class ProfilerEntry {
	private int index_;
	private Profiler profiler_;
	private ProfilerItem item_;
	private Location location_;
	private ProfilerEntry parent_, firstChild_, nextSibling_;
	private int invocations_;
	private long totalTime_;
	private long maxTime_;
	private double avgTime_;

	ProfilerEntry(Profiler profiler, Location location, int index) {
		profiler_ = profiler;
		location_ = location;
		index_ = index;
	}

	void setItem(ProfilerItem item) {
		item_ = item;
	}

	public int getIndex() {
		return index_;
	}

	public ProfilerEntry getFirstChild() {
		return firstChild_;
	}

	public ProfilerEntry getNextSilbing() {
		return nextSibling_;
	}

	/**
	 * Walks to the last sibling so children keep the order in which they were added.
	 */
	public void addChild(ProfilerEntry entry) {
		entry.parent_ = this;
		if (firstChild_ == null)
			firstChild_ = entry;
		else {
			ProfilerEntry child = firstChild_;
			while (child.nextSibling_ != null)
				child = child.nextSibling_;
			child.nextSibling_ = entry;
		}
	}

	/**
	 * Adds call statistics.
	 */
	public void addCallStats(long time) {
		invocations_ ++;
		totalTime_ += time;
		if (maxTime_ < time)
			maxTime_ = time;
		avgTime_ = (double) totalTime_ / invocations_;
	}

	public void startNode() {
		profiler_.startNode(this);
	}

	public void endNode() {
		profiler_.endNode();
	}

	public ProfilerItem getItem() {
		return item_;
	}

	public int getInvocations() {
		return invocations_; 
	}

	public long getTotalTime() {
		return totalTime_;
	}	

	public long getMaxTime() {
		return maxTime_;
	}	

	public double getAverageTime() {
		return avgTime_;
	}

	public Location getLocation() {
		return location_;
	}

	public Profiler getProfiler() {
		return profiler_;
	}

	/**
	 * Comparator which compares ProfilerEntry instances by their index.
	 */
	public static final Comparator ITEM_COMPARATOR = new ItemComparator();	
	private static class ItemComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			return ((ProfilerEntry)obj1).index_ - ((ProfilerEntry)obj2).index_; 
		}
	}

	/**
	 * Comparator which compares ProfilerEntry instances by their description.
	 */
	public static final Comparator DESCR_COMPARATOR = new DescriptionComparator();
	private static class DescriptionComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			return ((ProfilerEntry)obj1).item_.getDescription().compareTo(((ProfilerEntry)obj2).item_.getDescription());
		}
	}
	
	/**
	 * Comparator which compares ProfilerEntry instances by thier type.
	 */
	public static final Comparator TYPE_COMPARATOR = new TypeComparator();
	private static class TypeComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			return ((ProfilerEntry)obj1).item_.getType().compareTo(((ProfilerEntry)obj2).item_.getType());
		}
	}

	/**
	 * Comparator which compares Profiler instances by some value defined
	 * in subclasses of EntryValueComparator.
	 */
	private abstract static class EntryValueComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			ProfilerEntry entry1 = (ProfilerEntry)obj1;
			ProfilerEntry entry2 = (ProfilerEntry)obj2;
			
			int v = compareValue(entry1, entry2);
			return (v != 0) ? v : entry1.index_ - entry2.index_;
		}

		public abstract int compareValue(ProfilerEntry entry1, ProfilerEntry entry2);
	}

	/**
	 * Sorts ascending by call count.
	 */
	private static class CallComparator extends EntryValueComparator {
		public int compareValue(ProfilerEntry entry1, ProfilerEntry entry2) {
			return entry1.invocations_ - entry2.invocations_;
		}
	}
	public static final Comparator CALL_COMPARATOR = new CallComparator();

	private static class TimeComparator extends EntryValueComparator {
		public int compareValue(ProfilerEntry entry1, ProfilerEntry entry2) {
			// sort downwards (starting with the heavy hitters)
			long diff = entry1.totalTime_ - entry2.totalTime_;
			
			if (diff > 0)
				return -1;
			if (diff < 0)
				return 1;
			return 0;
		}
	}
	public static final Comparator TIME_COMPARATOR = new TimeComparator();

	private static class AvgTimeComparator extends EntryValueComparator {
		public int compareValue(ProfilerEntry entry1, ProfilerEntry entry2) {
			// compare by sign, since casting a fractional difference to int would truncate it to 0
			double diff = entry1.avgTime_ - entry2.avgTime_;
			
			if (diff > 0)
				return 1;
			if (diff < 0)
				return -1;
			return 0;
		}
	}
	public static final Comparator AVGTIME_COMPARATOR = new AvgTimeComparator();

	/**
	 * Sorts ascending by maximum time, unlike TIME_COMPARATOR.
	 */
	private static class MaxTimeComparator extends EntryValueComparator {
		public int compareValue(ProfilerEntry entry1, ProfilerEntry entry2) {
			double diff = entry1.maxTime_ - entry2.maxTime_;
			
			if (diff > 0)
				return 1;
			if (diff < 0)
				return -1;
			return 0;
		}
	}
	public static final Comparator MAXTIME_COMPARATOR = new MaxTimeComparator();
}
