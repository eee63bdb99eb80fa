/*
 * Contract for objects that report an integer identifier through getId.
 */
package app.util;

public interface IdProvider {
    int getId();
}
