package core;

import java.util.ArrayDeque;

import app.util.Provider;
import common.Releasable;

/**
 * Keeps the most recent values given to it, at most capacity of them; the oldest is dropped
 * first. Closing empties it.
 */
public class RingBuffer<T> implements Provider<T>, Releasable {
    private final int capacity;
    private final ArrayDeque<T> values = new ArrayDeque<>();

    public RingBuffer(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public synchronized void update(T value) {
        if (values.size() == capacity) {
            values.removeFirst();
        }
        values.addLast(value);
    }

    @Override
    public synchronized void close() {
        values.clear();
    }
}
