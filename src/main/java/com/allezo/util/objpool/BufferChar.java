/*
 * Holds a char array of fixed length, allocated once at construction; BufferFactoryChar makes
 * these for pooling.
 */
package com.allezo.util.objpool;

public class BufferChar {
    private int size;
    private char[] buffer;

    public BufferChar(int size) {
        this.size = size;
        buffer = new char[size];
    }

    public int getSize() {
        return size;
    }

    public char[] getBuffer() {
        return buffer;
    }

}
