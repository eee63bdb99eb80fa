package observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Function;

import app.util.Provider;
import common.Releasable;
import supplier.ValueSupplier;

/**
 * Builds settings from other settings and connects settings to receivers.
 */
public final class Settings2 {
    private Settings2() {
    }

    /**
     * Listens to changes of the settings menu items.
     */
    public interface SettingsListener {
        void onItemChanged(int menuId, boolean isAdd);
    }

    /**
     * Returns a setting that always holds the given value and never changes.
     */
    public static <T> Setting<T> of(final T value) {
        return new Setting<T>() {
            @Override
            public T get() {
                return value;
            }

            @Override
            public Releasable addListener(Runnable listener, Executor executor) {
                return new Releasable() {
                    @Override
                    public void close() {
                    }
                };
            }
        };
    }

    /**
     * Returns a setting whose value is the function applied to the current value of the source,
     * changing whenever the source changes.
     */
    public static <A, B> Setting<B> map(final Setting<A> source, final Function<A, B> function) {
        return new Setting<B>() {
            @Override
            public B get() {
                return function.apply(source.get());
            }

            @Override
            public Releasable addListener(Runnable listener, Executor executor) {
                return source.addListener(listener, executor);
            }
        };
    }

    /**
     * Returns a setting whose value the supplier computes, changing whenever any of the sources
     * changes.
     */
    public static <T> Setting<T> combine(final List<? extends Setting> sources,
            final ValueSupplier<T> supplier) {
        return new Setting<T>() {
            @Override
            public T get() {
                return supplier.get();
            }

            @Override
            public Releasable addListener(Runnable listener, Executor executor) {
                final List<Releasable> handles = new ArrayList<>();
                for (Setting<?> source : sources) {
                    handles.add(source.addListener(listener, executor));
                }
                return new Releasable() {
                    @Override
                    public void close() {
                        for (Releasable handle : handles) {
                            handle.close();
                        }
                    }
                };
            }
        };
    }

    /**
     * Passes the current value of the source to the receiver now and again after each change,
     * until the returned handle is closed.
     */
    public static <T> Releasable bind(final Setting<T> source, final Provider<? super T> receiver) {
        Releasable handle = source.addListener(new Runnable() {
            @Override
            public void run() {
                receiver.update(source.get());
            }
        }, Runnable::run);
        receiver.update(source.get());
        return handle;
    }
}
