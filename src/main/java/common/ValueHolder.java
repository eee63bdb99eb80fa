package common;

import observable.BooleanValueProvider;

/**
 * A {@link BooleanValueProvider} that may start without a value (null). A ValueHolder&lt;Void&gt;
 * serves as a trigger: each update(null) runs the listeners.
 */
public class ValueHolder<T> extends BooleanValueProvider<T> {
    public ValueHolder() {
        super(null);
    }

    public ValueHolder(T value) {
        super(value);
    }
}
