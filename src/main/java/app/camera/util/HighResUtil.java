/*
 * Maps picture sizes to high-resolution tiers for labels and icons, and sets up the photo ratio
 * button's icons. It also handles super resolution: whether it is chosen in settings, whether the
 * zoom and a feature flag allow it, and setting a crop region on a capture request. Megapixels are
 * always width*height divided by 1,000,000 with integer truncation, and tiers depend on camera
 * facing.
 */
package app.camera.util;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;

import com.android.camera.ButtonManager;
import com.hmdglobal.app.camera.R;

import app.camera.defaults.SettingsStore;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import app.camera3.FeatureFlags;
import supplier.ValueSupplier;
import logging.Log2;
import app.session.CaptureRequestBuilder;
import camera.control.CropRegionSupplier;

import java.util.HashMap;

public class HighResUtil {
    private static final Log2.LogTag LOG = new Log2.LogTag("HighResUtil");

    /**
     * Each tier pairs its label string with its badge drawable.
     */
    enum HighResolution {
        RES_64(R.string.high_resolution_64, R.drawable.hd_64m),
        RES_50(R.string.high_resolution_50, R.drawable.hd_50m),
        RES_48(R.string.high_resolution_48, R.drawable.hd_48m),
        RES_32(R.string.high_resolution_32, R.drawable.hd_32m),
        RES_16(R.string.high_resolution_16, R.drawable.hd_16m);

        public int stringResId;
        public int drawableResId;
        HighResolution(int stringResId, int drawableResId) {
            this.stringResId = stringResId;
            this.drawableResId = drawableResId;
        }
    }

    /**
     * Returns 0 when size is null, otherwise the string resource of the tier.
     */
    public static int getHighResLabelId(CameraControl.CameraFacing facing, ImageSize size) {
        if (size == null) {
            return 0;
        }
        // Truncating division: 8000x6000 gives 48 and RES_48, 9248x6944 (64,218,112 pixels) gives
        // 64 and RES_64, and exactly 50 gives RES_50. Back sizes at or below 48 MP map to RES_48.
        // Front sizes above 16 MP map to RES_32, and all others to RES_16.
        int megaPixels = size.getWidth() * size.getHeight() / 1000000;
        HighResolution highResolution;
        if (facing == CameraControl.CameraFacing.BACK) {
            if (megaPixels == 50) {
                highResolution = HighResolution.RES_50;
            } else if (megaPixels > 48) {
                // showing as 64MP for megaPixel > 48
                highResolution = HighResolution.RES_64;
            } else {
                highResolution = HighResolution.RES_48;
            }
        } else {
            if (megaPixels > 16) {
                highResolution = HighResolution.RES_32;
            } else {
                highResolution = HighResolution.RES_16;
            }
        }
        return highResolution.stringResId;
    }

    /**
     * Uses the same tiers as getHighResLabelId but returns the drawable. There is no null check,
     * so size must be non-null.
     */
    public static int getHighResIconId(CameraControl.CameraFacing facing, ImageSize size) {
        int megaPixels = size.getWidth() * size.getHeight() / 1000000;
        HighResolution highResolution;
        if (facing == CameraControl.CameraFacing.BACK) {
            if (megaPixels == 50) {
                highResolution = HighResolution.RES_50;
            } else if (megaPixels > 48) {
                // showing as 64MP for megaPixel > 48
                highResolution = HighResolution.RES_64;
            } else {
                highResolution = HighResolution.RES_48;
            }
        } else {
            if (megaPixels > 16) {
                highResolution = HighResolution.RES_32;
            } else {
                highResolution = HighResolution.RES_16;
            }
        }
        return highResolution.drawableResId;
    }

    /**
     * Writes its result into the chosen ButtonItem's fields, so they stay set on that object for
     * every later reader. A null size keeps the current icon array and marks the facing's two
     * high-resolution 4:3 icons to be skipped. Otherwise the array is picked by megapixels and
     * nothing is skipped.
     */
    public static ButtonManager.ButtonItem setupRatioIcons(CameraControl.CameraFacing facing,
                                                ImageSize size, ImageSize superResolutionSize) {
        ButtonManager.ButtonItem ratioButton = (facing == CameraControl.CameraFacing.BACK) ?
                ButtonManager.ButtonItem.PHOTO_BACK_RATIO : ButtonManager.ButtonItem.PHOTO_FRONT_RATIO;

        if (size == null) {
            int[] removed;
            if (facing == CameraControl.CameraFacing.BACK) {
                removed = new int[] {
                        R.drawable.ic_ratio_4_3_main_64m,
                        R.drawable.ic_ratio_4_3_main_48m
                };
            } else {
                removed = new int[] {
                        R.drawable.ic_ratio_4_3_front_32m,
                        R.drawable.ic_ratio_4_3_front_16m
                };
            }
            ratioButton.skipIndices = removed;
            ratioButton.extraMap = null;
        } else {
            int megaPixels = size.getWidth() * size.getHeight() / 1000000;
            int iconArrayRes;
            if (facing == CameraControl.CameraFacing.BACK) {
                // On the back camera, sizes above 48 MP use the 64 MP icon set, so a 48 MP sensor
                // gets the 48 MP set. The front camera splits at 16 MP the same way.
                iconArrayRes = (megaPixels > 48) ?
                        R.array.photo_ratio_back_64m_icons :
                        R.array.photo_ratio_back_48m_icons;
            } else {
                iconArrayRes = (megaPixels > 16) ?
                        R.array.photo_ratio_front_32m_icons :
                        R.array.photo_ratio_front_16m_icons;
            }

            ratioButton.iconArrayRes = iconArrayRes;
            ratioButton.skipIndices = null;

            // With a super-resolution size, extraMap swaps the plain 4:3 icon for one labelled by
            // that size: above 12 MP the 16 MP icon, above 8 the 12, above 4 the 8, otherwise the
            // 4. Example: 4000x3000 is exactly 12, so it gets the 12 MP icon.
            if (superResolutionSize != null) {
                Log2.info(new Log2.LogTag("srPictureSize"), "Replace aspect ratio icon.");
                megaPixels = superResolutionSize.getWidth() * superResolutionSize.getHeight() / 1000000;
                ratioButton.extraMap = new HashMap<>();
                if (megaPixels > 12) {
                    ratioButton.extraMap.put(R.drawable.ic_ratio_4_3,
                            R.drawable.ic_ratio_4_3_16m);
                } else if (megaPixels > 8) {
                    ratioButton.extraMap.put(R.drawable.ic_ratio_4_3,
                            R.drawable.ic_ratio_4_3_12m);
                } else if (megaPixels > 4) {
                    ratioButton.extraMap.put(R.drawable.ic_ratio_4_3,
                            R.drawable.ic_ratio_4_3_8m);
                } else {
                    ratioButton.extraMap.put(R.drawable.ic_ratio_4_3,
                            R.drawable.ic_ratio_4_3_4m);
                }
            } else {
                ratioButton.extraMap = null;
            }
        }
        return ratioButton;
    }

    /**
     * Returns true only when the back picture-ratio preference in default_scope equals the
     * super-resolution string. A null context, Android context or settings store returns false.
     */
    public static boolean isSuperResolutionSelected(CameraContext context) {
        if (context == null) {
            return false;
        }

        Context cxt = context.getContext();
        if (cxt == null) {
            return false;
        }

        SettingsStore settingsStore = context.getSettings();
        if (settingsStore == null) {
            return false;
        }
        String srString = cxt.getResources().getString(R.string.pref_picture_ratio_super_resolution);

        return srString.equals(settingsStore.getString(
                "default_scope", "pref_camera_picture_ratio_back_key"));
    }

    public static boolean isSuperResolutionSupported(float zoomRatio) {
        // The feature flag is consulted only at zoom 2.0 or higher; lower zooms return false
        // directly.
        if (zoomRatio >= 2.0f) {
            FeatureFlags featureFlags = FeatureFlags.getInstance();
            return featureFlags.isEnabled("com.hmdglobal.feature.camera.PROCESS_PHOTO_SUPER_RES_IN_APP_MAIA");
        }

        return false;
    }

    private static Float getDefaultZoomRatio() {
        return 1.0f;
    }

    /**
     * zoomRatio only decides whether to act. The crop region itself comes from a
     * CropRegionSupplier built with the active array size and the constant 1.0 from
     * getDefaultZoomRatio.
     */
    public static void applySuperResolution(float zoomRatio, CameraConfig config,
                                            CaptureRequestBuilder builder) {
        if (!isSuperResolutionSupported(zoomRatio)) {
            return;
        }

        ValueSupplier<Rect> re_cropRegionSupplier = new CropRegionSupplier(
                config.getActiveArraySize(), () -> getDefaultZoomRatio());
        builder.set(CaptureRequest.SCALER_CROP_REGION, re_cropRegionSupplier.get());
        builder.commit();
        builder.commit();
    }
}
