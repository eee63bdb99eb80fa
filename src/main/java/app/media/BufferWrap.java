/*
 * Holds one ByteBuffer together with a timestamp and a capacity value. Writes copy incoming data
 * into the held buffer, and each write replaces the stored timestamp. When an earlier write left
 * no room, the buffer is cleared before the next write. Reads rewind the buffer first. The
 * buffer's position carries over from one call to the next.
 */
package app.media;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BufferWrap {
    private static final Boolean DEBUG = false;
    private ByteBuffer buffer;
    private int capacity;
    private long timestamp;

    /**
     * The capacity is kept exactly as passed in; nothing here compares it with the buffer's own
     * capacity.
     */
    public BufferWrap(ByteBuffer buffer, long timestamp, int capacity) {
        this.buffer = buffer;
        this.timestamp = timestamp;
        this.capacity = capacity;
    }

    /**
     * Rewinds to position zero and keeps the limit, so a reader starts at the beginning. A later
     * put then writes again from position zero.
     */
    public ByteBuffer getBuffer() {
        ((Buffer) buffer).rewind();
        return buffer;
    }

    // Returns true when the buffer was full and has been cleared before writing.
    public boolean putBuffer(ByteBuffer buffer, long timestamp) {
        boolean hasPut = false;
        // The buffer is cleared only when it is completely full; a partly filled buffer keeps
        // appending after its current position.
        if (this.buffer.remaining() == 0) {
            ((Buffer) this.buffer).clear();
            hasPut = true;
        }
        // Copies all remaining bytes of the source and advances the source's position; if they
        // exceed the room left, ByteBuffer.put throws BufferOverflowException.
        this.buffer.put(buffer);

        // pad with a single '0' byte while space remains
        if (this.buffer.remaining() != 0) {
            this.buffer.put((byte) 0x30);
        }
        this.timestamp = timestamp;
        if (DEBUG)
            Log.i("BufferWrap", "timestamp: " + this.timestamp);
        return hasPut;
    }

    public boolean putBytes(byte[] data, long timestamp) {
        boolean hasPut = false;
        if (buffer.remaining() == 0) {
            ((Buffer) buffer).clear();
            hasPut = true;
        }
        buffer.put(data);
        // Unlike putBuffer, no padding is written here; any leftover room is only logged.
        if (buffer.remaining() != 0) {
            Log.i("BufferWrap", "mByteBuffer remaining = " + buffer.remaining());
        }
        this.timestamp = timestamp;
        if (DEBUG)
            Log.i("BufferWrap", "timestamp: " + this.timestamp);
        return hasPut;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getCapacity() {
        return this.capacity;
    }
}
