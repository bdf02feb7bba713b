package com.allezo.xml.rax.fastxslt;

import com.allezo.xml.rax.RaxDocument;

/**
 * Keeps up to size templates keyed by the markup hash of the document each was built from, so a
 * later document with the same hash reuses one. Lookups scan first without the lock and retry
 * under it on a miss. Inserts are synchronized and, once the array is full, overwrite the entry
 * with the oldest use time.
 */
class TemplateCache {

    public TemplateCache(int size) {
    
        // Must be at least 1; with an empty array, eviction in putTemplate would index at -1.
        if (size < 1) {
            throw new IllegalArgumentException("cache size: " + size);
        }

        items_ = new Item[size];
    }
    
    
    public Template getTemplate(RaxDocument document) {
        // An unlocked scan may miss an entry being inserted concurrently, so a miss is rechecked
        // under the lock.
        Item item = getItem(document);
        if (item == null) {
            synchronized (this) {
                item = getItem(document);
            }
        }

        if (item != null) {
            // A hit refreshes the entry's time so eviction spares it.
            item.used();
            return item.template;
        }
        
        return null;
    }
    
    
    public synchronized void putTemplate(RaxDocument document, Template template) {
        byte[] hash = document.getStatistics().getMarkupHash();

        Item item = new Item(hash, template);
        // A new entry counts as just used, so it is not the first eviction candidate.
        item.used();

        // fill empty place
        if (count_ < items_.length) { 
            items_[count_++] = item;
        }
        else { // replace least recently used template
            // Picks the smallest timestamp; on ties the earliest slot wins.
            long minUsed = Long.MAX_VALUE;
            int index = -1;
            
            for (int i = 0; i < count_; i++) {
                if (items_[i].lastRecentlyUsed < minUsed) {
                    minUsed = items_[i].lastRecentlyUsed;
                    index = i;
                }
            }

            items_[index] = item;
        }    
    }
    
    
    private Item getItem(RaxDocument document) {
        byte[] hash = document.getStatistics().getMarkupHash();
        
        for (int i = 0; i < count_; i++) {
            Item item = items_[i];
            // Returns the first entry with an equal hash, so a duplicate inserted later is never
            // returned.
            if (item != null && item.hasHash(hash)) {
                return item;
            }
        }

        return null;
    }
    

    private static class Item {
    
        Item(byte[] hash, Template template) {
            this.hash = hash;
            this.template = template;
        }
        
        public boolean hasHash(byte[] h) {

            // Equal length and equal bytes at every position are required; content, not array
            // identity, decides a match.
            if (hash.length != h.length) {
                return false;
            }
        
            for (int i = 0; i < h.length; i++) {
                if (h[i] != hash[i]) {
                    return false;
                } 
            }    

            return true;
        }
        
        
        public void used() {
            // Millisecond resolution means entries used within the same millisecond tie for
            // eviction.
            lastRecentlyUsed = System.currentTimeMillis();
        }
        

        final byte[] hash;
        final Template template;
        long lastRecentlyUsed;
    }
    
    
    private Item[] items_;
    private int count_;   
}
