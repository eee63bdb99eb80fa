package async;

import java.util.ArrayList;
import java.util.List;

import common.Releasable;

/**
 * Closes everything added to it when it is closed, in list order. Something added after close
 * is closed right away.
 */
public class CompositeDisposable implements Releasable {
    private final List<Releasable> items = new ArrayList<>();
    private boolean closed;

    public CompositeDisposable() {
    }

    /**
     * Creates a group that is closed together with the parent.
     */
    public CompositeDisposable(CompositeDisposable parent) {
        parent.add(this);
    }

    public void add(Releasable item) {
        insert(item, -1);
    }

    /**
     * Adds the item at the given position of the list, so that it is closed before the items
     * after it.
     */
    public void add(Releasable item, int index) {
        insert(item, index);
    }

    private void insert(Releasable item, int index) {
        synchronized (items) {
            if (!closed) {
                items.add(index < 0 ? items.size() : index, item);
                return;
            }
        }
        item.close();
    }

    @Override
    public void close() {
        List<Releasable> toClose;
        synchronized (items) {
            if (closed) {
                return;
            }
            closed = true;
            toClose = new ArrayList<>(items);
            items.clear();
        }
        for (Releasable item : toClose) {
            item.close();
        }
    }
}
