/*
 * Contract for resolving a value of any type from a given Supplier.
 */
package callback;

public interface ValueProvider {

  <T> T resolve(Supplier<T> onSuccess);

  interface Supplier<T> {

    T get();
  }
}
