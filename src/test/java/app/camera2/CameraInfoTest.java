/*
 * Registers two cameras on Robolectric's shadow CameraManager, a back camera with id 0 and a front
 * camera with id 1. CameraInfo then finds the front one by facing, and the test checks the config
 * built for it. A wide-lens lookup is also checked.
 */
package app.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import camera.util.CameraId;

/** The CameraConfig of a camera is read from that camera's characteristics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraInfoTest {

    /**
     * Fresh shadow characteristics with just lens facing, sensor orientation and a single 4.0
     * focal length set.
     */
    private static CameraCharacteristics camera(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
        return characteristics;
    }

    @Test
    public void configOfTheCameraFoundByFacingComesFromItsCharacteristics() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        // The back camera is added first, so a facing lookup for FRONT cannot just return the
        // first camera.
        shadowManager.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowManager.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
        CameraInfo cameras = new CameraInfo(manager);

        CameraId front = cameras.findFirstCameraFacing(CameraControl.CameraFacing.FRONT);
        CameraConfig config = cameras.getCameraConfig(front);

        // Id 1 shows the lookup picked the front camera rather than the first one registered.
        assertEquals("1", front.getIdString());
        assertEquals(CameraControl.CameraFacing.FRONT, config.getFacing());
        // 270, not 90, shows the config was read from camera 1's own characteristics.
        assertEquals(270, config.getSensorOrientation());
        // No back camera but the main one, so there is no wide lens.
        assertNull(cameras.findCameraByLensType(CameraControl.LensType.WIDE));
    }
}
