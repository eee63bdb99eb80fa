/*
 * Holds one integer style resource identifier, assigned in a static initializer.
 */
package resources;

public final class ResourceIds {
  public static final int styleRes;

  static {
    styleRes = 2131886317;
  }
}
