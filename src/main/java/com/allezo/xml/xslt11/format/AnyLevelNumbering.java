/*
 * Computes any-level numbering: a node's number is how many count-pattern matches precede it in
 * document order, itself included, restarting after each from-pattern match. The first call for a
 * cache key walks the whole document once, recording each match's serial id and running count in a
 * Cache held in the context's cursor cache; every call then finds the current node by binary
 * search on its serial id. The result is always a one-element array.
 */
package com.allezo.xml.xslt11.format;

import com.allezo.util.IntKeyHashtable;
import com.allezo.xml.cursor.XmlCursor;
import com.allezo.xml.xpath10.walk.DescendantsWalker;
import com.allezo.xml.xslt11.XsltContext;
import com.allezo.xml.xslt11.pattern.Pattern;

public class AnyLevelNumbering extends LevelNumbering {

    public AnyLevelNumbering(Pattern count, Pattern from) {
        super(count, from);
    }

    protected int[] getNumbers(XsltContext context, Pattern countPattern, Pattern fromPattern) {
        int count = 0;
        XmlCursor node = context.getNode();
        Cache cache;
        // True only when a new, still empty Cache was created and the walk below must fill it.
        boolean fromCached = false;
        // With an explicit count pattern one Cache, stored under the node and this numbering,
        // serves every node; without one the pattern is built from the current node, so Caches are
        // kept per node serial id in an IntKeyHashtable.
        if (getCount() != null) {
            cache = (Cache) context.getCursorCache().getItem(node, this);
            if (cache == null) {
                cache = new Cache();
                context.getCursorCache().putItem(node, this, cache);
                fromCached = true;
            }
        } else {
            int key = node.getNodeSerialId();
            IntKeyHashtable cacheTable =
                (IntKeyHashtable) context.getCursorCache().getItem(node, this);
            if (cacheTable == null) {
                cacheTable = new IntKeyHashtable(10);
                context.getCursorCache().putItem(node, this, cacheTable);
            }
            cache = (Cache) cacheTable.get(key);
            if (cache == null) {
                cache = new Cache();
                cacheTable.put(key, cache);
                fromCached = true;
            }
        }


        if (fromCached) {
            //Walk the whole document in document order and record
            //the number of every matching 'count' and 'from' node.
            node.pushPosition();
            // The walk moves the context's own cursor, so the patterns match each visited node;
            // pushPosition and popPosition restore the current node.
            node.toRoot();
            DescendantsWalker map = new DescendantsWalker(true);
            map.gotoFirstNode(node);
            do {
                // A from match records -1, which getCount turns into 0 for nodes after that
                // boundary up to the next count match; a node matching both patterns is recorded
                // only as a from node.
                if (fromPattern != null && fromPattern.match(context)) {
                    //Starts at 0 as it would be later on incremented
                    count = 0;
                    cache.add(node, -1);
                    continue;
                }
                if (countPattern.match(context)) {
                    // Stores the zero-based count before incrementing, so the first match after
                    // the root or a from node is numbered 1.
                    cache.add(node, count++);
                }
            } while (map.gotoNextNode(node));
            node.popPosition();
        }
        // The binary search requires the serial ids recorded by the walk to be ascending.
        return new int[] {cache.getCount(node)};
    }

    private static class Cache {
        public void add(XmlCursor node, int cursorCount) {
            if (next_ == nodeIds_.length) {
                //Grow the arrays by doubling their size.
                int[] tmpIds = nodeIds_;
                nodeIds_ = new int[next_ * 2];
                System.arraycopy(tmpIds, 0, nodeIds_, 0, next_);
                if (count_ != null) {
                    tmpIds = count_;
                    count_ = new int[next_ * 2];
                    System.arraycopy(tmpIds, 0, count_, 0, next_);
                }
            }
            nodeIds_[next_] = node.getNodeSerialId();
            if (count_ != null) {
                count_[next_] = cursorCount;
            } else if (cursorCount != next_) { //MUST init count_
                count_ = new int[nodeIds_.length];
                for (int i = 0; i < next_; i++) {
                    count_[i] = i;
                }
                count_[next_] = cursorCount;
            }
            next_++;
        }
        
        private int getCount(int idx) {
            // Adds one for the 1-based number; from entries stored as -1 yield 0.
            return (count_ == null ? idx : count_[idx]) + 1;
        }
        
        public int getCount(XmlCursor node) { //use binary search
            int left = 0;
            int right = next_;
            
            int nodeId = node.getNodeSerialId();

            // Half-open search over [left, right); e.g. ids [10,20,30] and node 25: mid 1 sets
            // left 1, mid 2 sets right 2, mid 1 sets left 2, so entry 20 supplies the count.
            while (left != right) {
                int mid = (left + right) >> 1;
                int diff = nodeId - nodeIds_[mid];
                if (diff == 0) {
                    return getCount(mid);
                } 
                if (diff < 0) {
                    right = mid;
                } else {
                    left = Math.max(left+1, mid);
                }
            }
            // Without an exact match the nearest recorded node before the current one gives the
            // count; none before it gives 0.
            return left == 0 ? 0 : getCount(left-1);
        } 
        
        private int[] nodeIds_ = new int[8];
        private int[] count_;
        private int next_;
    }
    
    
}
