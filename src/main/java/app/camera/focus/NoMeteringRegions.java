/*
 * A singleton ResultRecorder that returns the same one-element array for AF and AE, ignoring rect:
 * a zero-size rectangle with weight 0. The reset commands install it to clear metering. The holder
 * class creates the instance on the first getInstance call. The shared array itself is returned,
 * so a caller that writes into it changes it for every caller.
 */
package app.camera.focus;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

final class NoMeteringRegions implements ResultRecorder {
    private static final MeteringRectangle[] EMPTY_REGIONS = {new MeteringRectangle(0, 0, 0, 0, 0)};

    public static ResultRecorder getInstance() {
        return InstanceHolder.getInstance();
    }

    @Override
    public MeteringRectangle[] afRegions(Rect rect) {
        return EMPTY_REGIONS;
    }

    @Override
    public MeteringRectangle[] aeRegions(Rect rect) {
        return EMPTY_REGIONS;
    }

    private static class InstanceHolder {
        private static final NoMeteringRegions INSTANCE = new NoMeteringRegions();

        static NoMeteringRegions getInstance() {
            return INSTANCE;
        }
    }
}
