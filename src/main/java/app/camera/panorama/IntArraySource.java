/*
 * Declares a burst lifecycle source that can also hand out an int array.
 */
package app.camera.panorama;

import camera.burst.BurstLifecycle;

public interface IntArraySource extends BurstLifecycle {
    public int[] getIntArray();
}
