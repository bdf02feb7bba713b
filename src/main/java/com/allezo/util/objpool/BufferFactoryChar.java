/*
 * Commons-pool factory that makes a BufferChar at the class-wide size, 8192 until setSize changes
 * it; a new size affects only buffers made afterwards.
 */
package com.allezo.util.objpool;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class BufferFactoryChar extends BasePoolableObjectFactory {
    private static int size = 8192;

    public synchronized Object makeObject() {
        return new BufferChar(size);
    }
    public static synchronized void setSize(int indata) {
        size = indata;
    }
    public static int getSize() {
        return size;
    }
}
