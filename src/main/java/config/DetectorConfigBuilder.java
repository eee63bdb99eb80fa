package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.a3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.f2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class DetectorConfigBuilder extends a3_2 implements r4_2 {
    private DetectorConfigBuilder() {
        super(DetectorConfig.defaultInstance);
    }

    DetectorConfigBuilder(BurstCaptureListener burstCaptureListener) {
        super(DetectorConfig.defaultInstance);
    }

    public final DetectorConfigBuilder setScaleParams(ScaleParamsListBuilder scaleParamsListBuilder) {
        if (c) {
            n();
            c = false;
        }
        ScaleParamsList scaleParamsList = (ScaleParamsList) scaleParamsListBuilder.p();
        scaleParamsList.getClass();
        ((DetectorConfig) b).scaleParams = scaleParamsList;
        ((DetectorConfig) b).bitField |= 32;
        return this;
    }

    public final DetectorConfigBuilder setMode(f2_2 f2_2Var) {
        if (c) {
            n();
            c = false;
        }
        f2_2Var.getClass();
        ((DetectorConfig) b).bitField |= 2;
        ((DetectorConfig) b).mode = f2_2Var;
        return this;
    }
}
