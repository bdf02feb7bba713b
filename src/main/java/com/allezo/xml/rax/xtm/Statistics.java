package com.allezo.xml.rax.xtm;

/**
 * Information about the threat checking activity
 * of all streams.
 */
public class Statistics {
    /**
     * The cumulative number of bytes that have been threat checked thus far.
     */
    public long totalBytesChecked;
    /**
     * The cumulative number of buffers or buffer partitions that have been threat checked.
     */
    public long totalBlocksChecked;
    /**
     * The number of bytes in the most recently checked buffer or buffer partition.
     */
    public long lastBlockSize;
}
