/*
 * Offers one shared StackObjectPool of BufferChar objects, all made by a single static
 * BufferFactoryChar. The singlton overloads create that pool on the first call and return the same
 * one afterwards, so the two pool numbers count only on the creating call.
 */
package com.allezo.util.objpool;

import org.apache.commons.pool.impl.StackObjectPool;

public class StackObjectPoolChar extends StackObjectPool{

    private static StackObjectPoolChar instance = null;
    private static BufferFactoryChar factory = new BufferFactoryChar();

    public StackObjectPoolChar(BufferFactoryChar factory) {
        super(factory);
    }

    public StackObjectPoolChar(BufferFactoryChar factory, int initSize, int maxSize) {
        super(factory,initSize,maxSize);
    }

    public static StackObjectPoolChar singlton() {
        if (instance == null)
            instance = new StackObjectPoolChar(factory);
        return instance;
    }
    public static StackObjectPoolChar singlton(int initSize, int maxSize) {
        if (instance == null)
            instance = new StackObjectPoolChar(factory,initSize,maxSize);
        return instance;
    }

    public static StackObjectPoolChar singlton(int size) {
        // The size is set before the existence check, so it changes on every call; buffers already
        // made keep their old length.
        BufferFactoryChar.setSize(size);
        if (instance == null)
            instance = new StackObjectPoolChar(factory);
        return instance;
    }
    public static StackObjectPoolChar singlton(int initSize, int maxSize,int size) {
        BufferFactoryChar.setSize(size);
        if (instance == null)
            instance = new StackObjectPoolChar(factory,initSize,maxSize);
        return instance;
    }

}
