package app.cyvitor;

/**
 * A value shared between the recorder's threads; readers read value, writers call setValue.
 */
public class ObservableValue {
    public volatile Object value;

    public ObservableValue(Object value) {
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
