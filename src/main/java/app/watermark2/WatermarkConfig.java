/*
 * Sets styleIdBase once, at class load: 17 if the feature flag is enabled, otherwise 10.
 */
package app.watermark2;

import app.camera3.FeatureFlags;

public class WatermarkConfig {
    public static final int styleIdBase = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_NEW_WATERMARK_STYLES", 1001) ? 17 : 10;

}
