/*
 * Picks a CaptureSettingsApplier for the platform reported by PlatformUtil.getPlatform, creating a
 * new instance on each call. Three platform values map to their own applier classes. Any other
 * value gets an applier whose four methods do nothing.
 */
package app.camera.vendor;

import android.hardware.camera2.CaptureRequest;

import app.camera.stats.QcRequestExtension;
import app.camera.util.PlatformUtil;
import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;

import app.session.CaptureRequestBuilder;
import app.session.ImageData;
import camera.extension.CaptureCallbackAdapter;
import camera.extension2.CaptureCallbackExtension;

/**
 * CaptureSettingsApplier를 생성하는 팩토리 클래스
 *
 */
public class CaptureSettingsApplierFactory
{
    /**
     * 플랫폼에 맞는 CaptureSettingsApplier 구현체를 생성한다.
     *
     * @return 플랫폼별 CaptureSettingsApplier
     */
    public static CaptureSettingsApplier create()
    {
        PlatformUtil.Platform p = PlatformUtil.getPlatform();

        // Values are compared in order; the first match returns.
        if (p == PlatformUtil.Platform.QUALCOMM)
        {
            return new QcRequestExtension();
        }
        else if (p == PlatformUtil.Platform.MTK)
        {
            return new CaptureCallbackAdapter();
        }
        else if (p == PlatformUtil.Platform.SPREADTRUM)
        {
            return new CaptureCallbackExtension();
        }
        else
        {
            // Every method returns at once, leaving the builder, image data and settings
            // unchanged.
            return new CaptureSettingsApplier()
            {
                @Override
                public void applyPreviewSettings(CameraConfig c, CaptureRequestBuilder b, OneCameraCaptureSetting s)
                {
                }

                @Override
                public void applyPhotoSettings(CameraConfig c, ImageData imageHolder, OneCameraCaptureSetting s)
                {
                }

                @Override
                public void applyRequestBuilder(CameraConfig c, CaptureRequest.Builder requestBuilder, OneCameraCaptureSetting s)
                {
                }

                @Override
                public void applyModeSettings(String mode, CaptureRequestBuilder r, boolean hasSurfaceTexture, boolean embeddedPhotoEnabled)
                {
                }
            };
        }
    }
}
