/*
 * Holds an int array of fixed length, allocated once at construction; BufferFactoryInt makes these
 * for pooling.
 */
package com.allezo.util.objpool;

public class BufferInt {
    private int size;
    private int[] buffer;

    public BufferInt(int size) {
        this.size = size;
        buffer = new int[size];
    }

    public int getSize() {
        return size;
    }

    public int[] getBuffer() {
        return buffer;
    }

}
