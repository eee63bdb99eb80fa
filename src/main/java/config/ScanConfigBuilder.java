package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.a3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class ScanConfigBuilder extends a3_2<ScanConfig, ScanConfigBuilder> implements r4_2 {
    private ScanConfigBuilder() {
        super(ScanConfig.defaultInstance);
    }

    ScanConfigBuilder(FlashManager flashManager) {
        super(ScanConfig.defaultInstance);
    }

    public final ScanConfigBuilder setConfig(DetectorConfigBuilder detectorConfigBuilder) {
        if (c) {
            n();
            c = false;
        }
        DetectorConfig detectorConfig = (DetectorConfig) detectorConfigBuilder.p();
        detectorConfig.getClass();
        ((ScanConfig) b).config = detectorConfig;
        ((ScanConfig) b).bitField |= 1;
        return this;
    }

    public final ScanConfigBuilder setModelOptions(ModelOptionsBuilder modelOptionsBuilder) {
        if (c) {
            n();
            c = false;
        }
        ModelOptions modelOptions = (ModelOptions) modelOptionsBuilder.p();
        modelOptions.getClass();
        ((ScanConfig) b).modelOptions = modelOptions;
        ((ScanConfig) b).bitField |= 2;
        return this;
    }
}
