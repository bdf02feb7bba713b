/*
 * Exposes native clock calls, bound by loading the native library in the static initializer, and
 * computes elapsed time between two getTime readings.
 */
package com.allezo.util;

import com.allezo.xml.XMLLibLoader;

public class Time {
    
    static {
        XMLLibLoader.load();
    }
    
    public static native long getTime();
    public static native void printTime(int id);
    public long time1 = 0;
    public long time2 = 0;
    public long time3 = 0;
    public long time4 = 0;
    public long time5 = 0;
    public long time6 = 0;
    public long time7 = 0;
    public long time8 = 0;
    
    public static long getElapsedTime( long t1) {
        long t2;
        t2 = getTime();
        return diffTime(t1,t2);
    }

    /**
     * Compute the time difference in microseconds
     ***/

    public static long diffTime( long t1, long t2) {
        long lodiff;
        long hidiff;
        long lot1 = (t1 & 0x0ffffffffL);
        long hit1 = t1 >>> 32;
        long lot2 = (t2 & 0x0ffffffffL);
        long hit2 = t2 >>> 32;

        hidiff = hit2 - hit1;
        lodiff = lot2 - lot1;
        // The low 32 bits are weighted by 1,000,000 against the high 32 bits; for example low
        // words 5 and 7 with high words 200 and 100 give 2 * 1,000,000 - 100 = 1,999,900.
        if (lodiff > 0) {
            return hidiff + (1000000 * lodiff);
        }
        else {
            return hidiff;
        }
    }  

}
