/*
 * Abstract source of output streams for the profiling report files, each addressed by a directory
 * constant and a file name. Implementations decide where each stream goes, and close() ends the
 * whole output.
 */
package com.allezo.xml.xslt11.profiler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates the output files for the profiling reports.
 */
public abstract class StreamFactory {
    public static final int ROOT_DIR = 0;
    public static final int SOURCE_DIR = 1;
    public static final int IMAGE_DIR = 2;
    /**
     * Number of directory constants above, so valid directory values run from 0 to 2.
     */
    public static final int DIR_COUNT = 3;
    
    public static final String SOURCE_DIR_NAME = "src";
    public static final String IMAGE_DIR_NAME = "img";
    
    public abstract OutputStream createOutputStream(int dir, String name)
        throws IOException;
        
    public abstract void close() throws IOException;
}

// end of StreamFactory.java
