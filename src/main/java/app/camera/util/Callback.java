/*
 * Single-method interface that receives one value of type T.
 */
package app.camera.util;

public interface Callback<T> {
    void accept(T val);
}
