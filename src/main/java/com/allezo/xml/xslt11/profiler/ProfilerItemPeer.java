/*
 * Keeps the profiling record for one instrumented stylesheet item: a call count, accumulated total
 * and inherent times, a source location, an index, and the item's place in a tree of peers linked
 * by first-child and next-sibling references. A wrapper item gets its peer through the
 * constructor, registers itself with setItem, and calls startNode and endNode around its real
 * work; both calls go to the shared Profiler. The static comparators order peers for reporting by
 * index, description, type, call count or total time.
 */
package com.allezo.xml.xslt11.profiler;

import java.util.Comparator;

class ProfilerItemPeer {

    /**
     * Orders peers by ascending index.
     */
    private static class ItemComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            ProfilerItemPeer entry1 = (ProfilerItemPeer) obj1;
            ProfilerItemPeer entry2 = (ProfilerItemPeer) obj2;
            return entry1.index_ - entry2.index_;
        }
    }
    public static final Comparator ITEM_COMPARATOR = new ItemComparator();

    /**
     * Needs setItem to have run on both peers, because it reads each item's description.
     */
    private static class DescriptionComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            ProfilerItemPeer entry1 = (ProfilerItemPeer) obj1;
            ProfilerItemPeer entry2 = (ProfilerItemPeer) obj2;
            return entry1.item_.getDescription()
                .compareTo(entry2.item_.getDescription());
        }
    }
    public static final Comparator DESCR_COMPARATOR = new DescriptionComparator();

    private static class TypeComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            ProfilerItemPeer entry1 = (ProfilerItemPeer) obj1;
            ProfilerItemPeer entry2 = (ProfilerItemPeer) obj2;
            return entry1.item_.getType().compareTo(entry2.item_.getType());
        }
    }
    public static final Comparator TYPE_COMPARATOR = new TypeComparator();

    /**
     * Compares by a subclass-supplied value and falls back to index order on a tie, so peers with
     * equal values still come out in a fixed order.
     */
    private abstract static class EntryValueComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            ProfilerItemPeer entry1 = (ProfilerItemPeer) obj1;
            ProfilerItemPeer entry2 = (ProfilerItemPeer) obj2;
            int v = compareValue(entry1, entry2);
            return (v != 0) ? v : entry1.index_ - entry2.index_;
        }
        public abstract int compareValue(ProfilerItemPeer entry1, ProfilerItemPeer entry2);
    }

    private static class CallComparator extends EntryValueComparator {
        private CallComparator() {}
        /**
         * Fewer invocations sort first.
         */
        public int compareValue(ProfilerItemPeer entry1, ProfilerItemPeer entry2) {
            return entry1.invocations_ - entry2.invocations_;
        }
    }
    public static final Comparator CALL_COMPARATOR = new CallComparator();

    private static class TimeComparator extends EntryValueComparator {
        private TimeComparator() {}
        /**
         * Larger total time sorts first: for 50 and 20 the difference is 30, so the result is -1
         * and the 50 entry leads. The sign is returned instead of casting the long difference to
         * int.
         */
        public int compareValue(ProfilerItemPeer entry1, ProfilerItemPeer entry2) {
            long diff = entry1.totalTime_ - entry2.totalTime_;
            return 
                (diff > 0) ? -1 : 
                (diff < 0) ? 1 : 0;
        }
    }
    public static final Comparator TIME_COMPARATOR = new TimeComparator();

    ProfilerItemPeer(Profiler profiler, Location location, int index) {
        profiler_ = profiler;
        location_ = location;
        index_ = index;
    }

    /**
     * Called by each wrapper's constructor; until then the comparators that read the item cannot
     * be used on this peer.
     */
    void setItem(ProfilerItem item) {
        item_ = item;
    }

    public int getIndex() {
        return index_;
    }

    public ProfilerItemPeer getFirstChild() {
        return firstChild_;
    }

    public ProfilerItemPeer getNextSilbing() {
        return nextSibling_;
    }

    /**
     * Appends the entry after the last existing child by walking the sibling chain, so children
     * keep insertion order: with children A and B, adding C walks A to B and links C after B. Each
     * call costs time in proportion to the number of children.
     */
    public void addChild(ProfilerItemPeer entry) {
        entry.parent_ = this;
        if (firstChild_ == null)
            firstChild_ = entry;
        else {
            ProfilerItemPeer child= firstChild_;
            while (child.nextSibling_ != null)
                child = child.nextSibling_;
            child.nextSibling_ = entry;
        }
    }

    public void addInvocation() {
        invocations_ += 1;
    }

    public void addTotalTime(long time) {
        totalTime_ += time;
    }

    public void addInherentTime(long time) {
        totalInherentTime_ += time;
    }

    /**
     * Hands this peer to the profiler, which the wrappers pair with a later endNode call.
     */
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

    public long getTotalInherentTime() {
        return totalInherentTime_;
    }

    public Location getLocation() {
        return location_;
    }

    public Profiler getProfiler() {
        return profiler_;
    }

    private Profiler profiler_;
    private ProfilerItem item_;
    private int invocations_;
    private long totalTime_;
    private long totalInherentTime_;
    private Location location_;
    private int index_;
    private ProfilerItemPeer parent_;
    private ProfilerItemPeer firstChild_;
    private ProfilerItemPeer nextSibling_;

}
