/*
 * Holds one int resource id constant, inlined by the compiler where referenced.
 */
package res;

public final class ResourceIds {
    public static final int ICON = 2131231094;
}
