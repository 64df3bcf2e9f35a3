package com.dralelix.clientapi;

import java.util.Arrays;

/**
 * A byte array of fixed capacity and the count of bytes appended to it. Reads and writes past the
 * array throw ArrayIndexOutOfBoundsException.
 */
final class FixedByteBuffer {
    private final byte[] data;
    private int count;

    public FixedByteBuffer(int capacity) {
        data = new byte[capacity];
        count = 0;
    }

    /**
     * Wraps the given array itself, counting all of it as filled.
     */
    public FixedByteBuffer(byte[] data) {
        this(data, data.length);
    }

    public FixedByteBuffer(byte[] data, int count) {
        this.data = data;
        this.count = count;
    }

    final void append(byte value) {
        // There is no capacity check; a full buffer throws from the array bound.
        data[count++] = value;
    }

    final byte get(int index) {
        return data[index];
    }

    final void set(byte value, int index) {
        data[index] = value;
    }

    final int getCount() {
        return count;
    }

    final byte[] toArray() {
        // Only the first count bytes are copied.
        return Arrays.copyOf(data, count);
    }

    /**
     * An empty buffer counts as all zero.
     */
    final boolean isAllZero() {
        for (int i = 0; i < count; i++) {
            if (data[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
