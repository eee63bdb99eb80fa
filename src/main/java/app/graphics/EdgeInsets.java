/*
 * Immutable left/top/right/bottom insets with value equality, convertible to and from
 * android.graphics.Insets. The of factory returns the shared EMPTY instance for all-zero sides,
 * and fromInsets goes through of.
 */
package app.graphics;

import android.graphics.Insets;

import androidx.annotation.Nullable;

public final class EdgeInsets {
    public static final EdgeInsets EMPTY = new EdgeInsets(0, 0, 0, 0);
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private EdgeInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * With the constructor private, every instance comes from here, so an all-zero request never
     * allocates; equals still compares fields, so callers need not rely on identity with EMPTY.
     */
    public static EdgeInsets of(int left, int top, int right, int bottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return EMPTY;
        }
        return new EdgeInsets(left, top, right, bottom);
    }

    public static EdgeInsets fromInsets(Insets insets) {
        return EdgeInsets.of(
                insets.left, insets.top, insets.right, insets.bottom);
    }

    public Insets toInsets() {
        return Insets.of(left, top, right, bottom);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EdgeInsets insets = (EdgeInsets) obj;
        return bottom == insets.bottom
                && left == insets.left
                && right == insets.right
                && top == insets.top;
    }

    /**
     * Polynomial hash over left, top, right, bottom with multiplier 31, e.g. (1, 2, 3, 4) gives
     * ((1*31+2)*31+3)*31+4 = 31810; it uses the same fields as equals, so equal insets hash alike.
     */
    @Override
    public int hashCode() {
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    @Override
    public String toString() {
        return "Insets{"
                + "left=" + left
                + ", top=" + top
                + ", right=" + right
                + ", bottom=" + bottom
                + '}';
    }
}
