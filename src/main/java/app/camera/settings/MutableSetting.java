package app.camera.settings;

import observable.BooleanValueProvider;

/**
 * A camera setting whose value the camera code sets itself, starting from a given value.
 */
public class MutableSetting<T> extends BooleanValueProvider<T> {
    public MutableSetting(T value) {
        super(value);
    }
}
