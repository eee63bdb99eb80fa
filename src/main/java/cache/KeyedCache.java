package cache;

import common.Releasable;

/**
 * A cache of reusable values, for example buffers, looked up by key.
 */
public interface KeyedCache<K, V> {

    /** A value taken from the cache; close() gives it back for reuse. */
    interface Handle<V> extends Releasable {
        /** The value, or null when none could be made for the key. */
        V get();
    }

    Handle<V> acquire(K key);
}
