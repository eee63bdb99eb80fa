/*
 * Checks how AfRegionAdjusterImpl maps one sensor metering rectangle into preview coordinates for
 * a back camera and a front camera. Both sensors are mounted at 90 degrees, the crop is the whole
 * 4000x3000 picture, and the last argument is 0. The camera characteristics are built through
 * Robolectric's ShadowCameraCharacteristics and hold only lens facing and sensor orientation.
 */
package metering;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.camera.factory.OneCamCharImpl;
import app.camera.util.ImageSize;

@RunWith(RobolectricTestRunner.class)
public class AfRegionAdjusterImplTest {

    private static OneCamCharImpl camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        return new OneCamCharImpl(characteristics);
    }

    @Test
    public void sensorTopLeftShowsTopRightOnPortraitBackPreviewAndTopLeftOnFront() {
        // The region covers the top-left quarter of the 4000x3000 picture: x runs from 0 to 2000
        // and y from 0 to 1500.
        MeteringRectangle[] regions = {new MeteringRectangle(new Rect(0, 0, 2000, 1500), 1000)};
        ImageSize picture = new ImageSize(4000, 3000);
        Rect crop = new Rect(0, 0, 4000, 3000);

        Rect[] back = new AfRegionAdjusterImpl(camera(CameraCharacteristics.LENS_FACING_BACK))
                .adjust(regions, picture, crop, 0);
        assertEquals(1, back.length);
        // Each expected rectangle is a 1000-by-1000 quarter with one corner at the origin. For the
        // back camera x runs from 0 to 1000 and y from -1000 to 0, which is the top right; the
        // front camera's rectangle is the same quarter flipped in x.
        assertEquals(new Rect(0, -1000, 1000, 0), back[0]);

        Rect[] front = new AfRegionAdjusterImpl(camera(CameraCharacteristics.LENS_FACING_FRONT))
                .adjust(regions, picture, crop, 0);
        assertEquals(new Rect(-1000, -1000, 0, 0), front[0]);
    }
}
