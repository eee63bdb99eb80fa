package com.morphoinc.utils;

import java.nio.ByteBuffer;

/**
 * Stand-in for the vendor's native buffer allocator: buffers are direct byte buffers, and freeing
 * one leaves it to the garbage collector.
 */
public class NativeMemoryAllocator {
    public static ByteBuffer allocateBuffer(int capacity) {
        return ByteBuffer.allocateDirect(capacity);
    }

    public static void freeBuffer(ByteBuffer buffer) {
    }
}
