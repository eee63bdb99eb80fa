package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;

import com.hmdglobal.app.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import standin.camera.ShadowStandInCameraDevice;
import standin.camera.ShadowStandInCaptureSession;
import standin.camera.ShadowStandInImage;
import standin.camera.ShadowStandInMediaCodec;
import standin.camera.ShadowStandInMediaMuxer;
import standin.camera.ShadowStandInMediaRecorder;
import standin.camera.StandInCamera;
import standin.host.HostDisplay;
import standin.host.HostPhone;

/** The lock-screen camera runs its preview over the lock screen; both camera activities refuse split screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInCameraDevice.class, ShadowStandInCaptureSession.class, ShadowStandInImage.class,
        ShadowStandInMediaRecorder.class, ShadowStandInMediaCodec.class, ShadowStandInMediaMuxer.class})
public class SecureCameraActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostPhone.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void secureCameraShowsPreviewOverLockScreenAndKeepsGalleryClosed() throws Exception {
        SecureCameraActivity activity = Robolectric.buildActivity(SecureCameraActivity.class,
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HostDisplay.attachTextures(activity.getWindow().getDecorView()));
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(shadowOf(activity).getShowWhenLocked());
        TextureView preview = activity.findViewById(R.id.preview_content);
        assertNotNull(StandInCamera.previewFrame(preview.getSurfaceTexture()));
        assertFalse(activity.isLockedFolderAvailable());
        activity.onThumbnailClicked();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void splitScreenIsRefusedAtStartAndWhenEntered() {
        ActivityController<SecureCameraActivity> secure = Robolectric.buildActivity(SecureCameraActivity.class);
        shadowOf(secure.get()).setInMultiWindowMode(true);
        secure.setup();
        assertTrue(secure.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(secure.get()).getResultCode());
        assertNull(secure.get().getCameraAppUI());
        secure.destroy();

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertFalse(capture.isFinishing());
        capture.onMultiWindowModeChanged(true, new Configuration());
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }
}
