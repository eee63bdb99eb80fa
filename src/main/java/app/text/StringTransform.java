/*
 * Declares a keyed string transformation that may throw TransformException.
 */
package app.text;

public interface StringTransform {
    String transform(String input, String key) throws TransformException;
}
