/*
 * Offers one shared StackObjectPool of BufferInt objects, all made by a single static
 * BufferFactoryInt. Every singlton overload is synchronized on the class, creates the pool on the
 * first call and returns the same one afterwards, so the two pool numbers count only on the
 * creating call.
 */
package com.allezo.util.objpool;

import org.apache.commons.pool.impl.StackObjectPool;

public class StackObjectPoolInt extends StackObjectPool{

    private static StackObjectPoolInt instance = null;
    private static BufferFactoryInt factory = new BufferFactoryInt();

    public StackObjectPoolInt(BufferFactoryInt factory) {
        super(factory);
    }

    public StackObjectPoolInt(BufferFactoryInt factory, int initSize, int maxSize) {
        super(factory,initSize,maxSize);
    }

    public static synchronized StackObjectPoolInt singlton() {
        if (instance == null)
            instance = new StackObjectPoolInt(factory);
        return instance;
    }
    public static synchronized StackObjectPoolInt singlton(int initSize, int maxSize) {
        if (instance == null)
            instance = new StackObjectPoolInt(factory,initSize,maxSize);
        return instance;
    }

    public static synchronized StackObjectPoolInt singlton(int size) {
        // The size is set before the existence check, so it changes on every call; buffers already
        // made keep their old length.
        BufferFactoryInt.setSize(size);
        if (instance == null)
            instance = new StackObjectPoolInt(factory);
        return instance;
    }
    public static synchronized StackObjectPoolInt singlton(int initSize, int maxSize,int size) {
        BufferFactoryInt.setSize(size);
        if (instance == null)
            instance = new StackObjectPoolInt(factory,initSize,maxSize);
        return instance;
    }

}
