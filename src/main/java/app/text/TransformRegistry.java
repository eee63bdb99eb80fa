/*
 * Static holder exposing one shared StringTransform, created as a DefaultStringTransform when the
 * class is initialised.
 */
package app.text;

import app.text.impl.DefaultStringTransform;

public final class TransformRegistry {

    private static StringTransform transform = new DefaultStringTransform();

    public static StringTransform getTransform() {
        return transform;
    }
}
