/*
 * Guides a panorama sweep on screen. The caller sets the view size, feeds each tracked position to
 * updatePoint, then asks for warnings, bounds, the arrow and the clip area. Display rotation and
 * orientation decide, once in the constructor, which axis the sweep runs along, which way along it
 * is forward, and the direction code that picks the arrow side and the clip edge. setViewSize must
 * run before the checks, and getWarning and isOutOfBounds need at least one updatePoint call first
 * because they read the latest point.
 */
package app.camera.panorama;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.Surface;

import com.hmdglobal.app.camera.R;
import com.morphoinc.app.panoramagp3.DirectionFunction;

public class PanoramaGuide {
    final int displayRotation;
    final int orientation;
    /**
     * Arrow and clip side code from computeDirection; the switches handle 0 to 3 and give null or
     * 0 for anything else.
     */
    final int direction;
    final int offset;

    /**
     * Flags movement back along the sweep axis in two ways: a single step back by more than
     * reverseLimit, or falling more than reverseSlack behind referenceLine. This method also
     * advances referenceLine to each new best position. For a 1920 by 1080 view moving forward the
     * slack is 115.2, so with the reference line at 500 a point at 380 is 120 behind and warns.
     */
    private Warning checkReverse() {
        float current, previous;

        if (previousPoint == null)
            return Warning.NONE;

        boolean forward = isForward();
        if (isHorizontal()){
            current = lastPoint.x;
            previous = previousPoint.x;
        }else {
            current= lastPoint.y;
            previous = previousPoint.y;
        }
        if (forward) {
            if (previous - current > reverseLimit) {
                return Warning.REVERSE;
            }
            if (current > referenceLine) {
                referenceLine = current;
            } else if (referenceLine - current > reverseSlack) {
                return Warning.REVERSE;
            }
        } else {
            if (current - previous > reverseLimit) {
                return Warning.REVERSE;
            }
            if (current < referenceLine) {
                referenceLine = current;
            } else if (current - referenceLine > reverseSlack) {
                return Warning.REVERSE;
            }
        }
        return Warning.NONE;
    }

    /**
     * Measures drift across the sweep axis from the center line and checks the larger shake limit
     * first. With a 1080 short side the center is 540, deviation starts past 108 and shake past
     * 324, so in a horizontal sweep a y of 700 gives DEVIATION.
     */
    private Warning checkDeviation() {
        float dev = Math.abs((isHorizontal() ? lastPoint.y : lastPoint.x) - centerLine);
        if (dev > shakeLimit) {
            return Warning.SHAKE;
        } else if (dev > deviationLimit) {
            return Warning.DEVIATION;
        }

        return Warning.NONE;
    }

    /**
     * Maps a point into view coordinates for the orientation; 0 or any other value leaves it
     * unchanged. With orientation 90 and a view height of 1080, (100, 200) becomes (200, 980).
     */
    private Point rotatePoint(PointF point) {
        int x = (int) point.x;
        int y = (int) point.y;


        if (orientation == 90) {
            x = (int) point.y;
            y = viewHeight - (int) point.x;
        } else if (orientation == 270) {
            x = viewWidth - (int) point.y;
            y = (int) point.x;
        } else if (orientation == 180) {
            x = viewWidth - (int) point.x;
            y = viewHeight - (int) point.y;
        }

        return new Point(x, y);
    }

    private int computeDirection() {
        int direction = displayRotation;

        if (orientation % 180 != 0) {
            direction = DirectionFunction.rotate90Direction(direction);
        }

        return direction;
    }

    /**
     * For orientation 0 or 270, forward means any rotation other than ROTATION_0 and ROTATION_180;
     * for every other orientation it is the opposite.
     */
    private boolean isForward() {
        int dr = displayRotation;
        if(orientation == 0 || orientation == 270){
            return !(dr == Surface.ROTATION_180 || dr== Surface.ROTATION_0);
        }
        return dr == Surface.ROTATION_180 || dr == Surface.ROTATION_0;
    }

    /**
     * The sweep runs along x unless the display rotation is ROTATION_180 or ROTATION_270.
     */
    private boolean isHorizontal() {
        return displayRotation != Surface.ROTATION_180 && displayRotation != Surface.ROTATION_270;
    }

    /**
     * Result of getWarning; blocking is true only for REVERSE and SHAKE, and messageRes is the
     * string to show, with NONE carrying 0.
     */
    public enum Warning {
        REVERSE(true, R.string.wrong_dierction_toast),
        SHAKE(true, R.string.too_much_camera_shake),
        DEVIATION(false, R.string.warn_down),
        NONE(false, 0);

        public final boolean blocking;
        public final int messageRes;

        Warning(boolean blocking, int messageRes) {
            this.blocking = blocking;
            this.messageRes = messageRes;
        }
    }

    private int viewWidth;
    private int viewHeight;

    private float centerLine;
    private float deviationLimit;
    private float shakeLimit;

    private float reverseSlack;
    private float reverseLimit;
    private float referenceLine;

    private int moveCount;

    private PointF previousPoint;
    private PointF lastPoint;

    public PanoramaGuide(int displayRotation, int orientation, int offset) {
        this.displayRotation = displayRotation;
        this.orientation = orientation;
        this.direction = computeDirection();
        this.offset = offset;
    }

    /**
     * Places a width by height arrow offset pixels beyond the rotated position: left for 0, right
     * for 1, above for 2, below for 3, centered on the other axis.
     */
    public Rect getArrowRect(PointF position, int width, int height) {
        Point rotated = rotatePoint(position);

        switch (direction) {
            case 0:
                return new Rect(rotated.x - width - offset, rotated.y - height / 2,
                        rotated.x - offset, rotated.y + height / 2);
            case 1:
                return new Rect(rotated.x + offset, rotated.y - height / 2,
                        rotated.x + width + offset, rotated.y + height / 2);
            case 2:
                return new Rect(rotated.x - width / 2, rotated.y - height - offset,
                        rotated.x + width / 2, rotated.y - offset);
            case 3:
                return new Rect(rotated.x - width / 2, rotated.y + offset,
                        rotated.x + width / 2, rotated.y + height + offset);
        }
        return null;
    }

    public int getArrowIcon() {
        switch (direction) {
            case 0:
                return R.drawable.ic_arrows_3;
            case 1:
                return R.drawable.ic_arrows_2;
            case 2:
                return R.drawable.ic_arrows_1;
            case 3:
                return R.drawable.ic_arrows_0;
        }
        return 0;
    }

    /**
     * Clamps the point to referenceLine first, so the clipped area never shrinks when the position
     * drifts back, then cuts from the view edge that matches the direction up to that point.
     */
    public Rect getClipRect(PointF point) {
        boolean forward = isForward();
        if (isHorizontal())
            point = new PointF(forward ? Math.max(point.x, referenceLine) :
                    Math.min(point.x, referenceLine), point.y);
        else
            point = new PointF(point.x, forward ? Math.max(point.y, referenceLine) :
                    Math.min(point.y, referenceLine));

        Point rotatedPoint = rotatePoint(point);

        switch (direction) {
            case 2:
                return new Rect(0, 0, viewWidth, rotatedPoint.y);
            case 3:
                return new Rect(0, rotatedPoint.y, viewWidth, viewHeight);
            case 0:
                return new Rect(0, 0, rotatedPoint.x, viewHeight);
            case 1:
                return new Rect(rotatedPoint.x, 0, viewWidth, viewHeight);
        }
        return null;
    }

    public Warning getWarning() {
        Warning warning = checkReverse();

        if (warning != Warning.NONE)
            return warning;
        else
            return checkDeviation();
    }

    /**
     * Forward sweeps end past the larger view side and backward ones below 0; both axes use that
     * same larger side as the bound.
     */
    public boolean isOutOfBounds() {
        boolean out = false;
        boolean forward = isForward();
        int bound = Math.max(viewWidth, viewHeight);
        float p = isHorizontal() ? lastPoint.x : lastPoint.y;
        if (forward) {
            if (p > bound) {
                out = true;
            }
        } else {
            if (p < 0) {
                out = true;
            }
        }
        return out;
    }

    public void updatePoint(PointF point) {
        moveCount++;
        previousPoint = lastPoint;
        lastPoint = point;
    }

    /**
     * Recomputes every limit from the view size and resets referenceLine to the starting edge, so
     * calling it again restarts progress tracking.
     */
    public void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;

        float size = Math.max(w, h);
        //moving back more than 6% of the 'size' from the reference line triggers a reverse warning
        reverseSlack = size * 0.06f;
        // A jump back of more than 80% of the long side within one update counts as reverse.
        reverseLimit = size * 0.8f;
        referenceLine = isForward() ? 0 : size;

        size = Math.min(w, h);
        centerLine = size / 2;
        deviationLimit = size * 0.1f;
        shakeLimit = size * 0.3f;
    }
}
