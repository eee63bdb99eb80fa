package lifecycle;

import common.Releasable;

/**
 * Shares one component among several owners. The holder starts with one reference; each
 * retain() adds one and each close() drops one, and the component is closed when the last
 * reference goes.
 */
public class ComponentHolder<T extends Releasable> implements Releasable {
    private final T component;
    private int refCount = 1;

    public ComponentHolder(T component) {
        this.component = component;
    }

    public T get() {
        return component;
    }

    public synchronized void retain() {
        refCount++;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (refCount <= 0) {
                return;
            }
            refCount--;
            if (refCount > 0) {
                return;
            }
        }
        component.close();
    }
}
