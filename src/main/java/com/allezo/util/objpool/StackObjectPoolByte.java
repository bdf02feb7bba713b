/*
 * Offers one shared StackObjectPool of BufferByte objects, all made by a single static
 * BufferFactoryByte. The singlton overloads create that pool on the first call and return the same
 * one afterwards, so the two pool numbers count only on the creating call.
 */
package com.allezo.util.objpool;

import org.apache.commons.pool.impl.StackObjectPool;

public class StackObjectPoolByte extends StackObjectPool{

    private static StackObjectPoolByte instance = null;
    private static BufferFactoryByte factory = new BufferFactoryByte();

    public StackObjectPoolByte(BufferFactoryByte factory) {
        super(factory);
    }

    public StackObjectPoolByte(BufferFactoryByte factory, int initSize, int maxSize) {
        super(factory,initSize,maxSize);
    }

    public static synchronized StackObjectPoolByte singlton() {
        if (instance == null)
            instance = new StackObjectPoolByte(factory);
        return instance;
    }
    public static StackObjectPoolByte singlton(int initSize, int maxSize) {
        if (instance == null)
            instance = new StackObjectPoolByte(factory,initSize,maxSize);
        return instance;
    }

    public static StackObjectPoolByte singlton(int size) {
        // The size is set before the existence check, so it changes on every call; buffers already
        // made keep their old length.
        BufferFactoryByte.setSize(size);
        if (instance == null)
            instance = new StackObjectPoolByte(factory);
        return instance;
    }
    public static StackObjectPoolByte singlton(int initSize, int maxSize,int size) {
        BufferFactoryByte.setSize(size);
        if (instance == null)
            instance = new StackObjectPoolByte(factory,initSize,maxSize);
        return instance;
    }

}
