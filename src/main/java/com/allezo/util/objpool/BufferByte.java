/*
 * Holds one byte array allocated at construction, with size recording its length.
 */
package com.allezo.util.objpool;

public class BufferByte {
    private int size;
    private byte[] buffer;

    public BufferByte(int size) {
        this.size = size;
        buffer = new byte[size];
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns the array itself, so callers share and change its contents.
     */
    public byte[] getBuffer() {
        return buffer;
    }

}
