package config;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r4_2;

public final class ScanConfig extends g3_2<ScanConfig, ScanConfigBuilder> implements r4_2 {
    static final ScanConfig defaultInstance;
    int bitField;
    DetectorConfig config;
    ModelOptions modelOptions;

    private ScanConfig() {
    }

    public static ScanConfigBuilder newBuilder() {
        return (ScanConfigBuilder) defaultInstance.h();
    }

    @Override // com.google.android.gms.internal.mlkit_vision_barcode_bundled.g3_2
    protected final Object z(int i, Object obj, Object obj2) {
        switch (i - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
            default:
                return null;
            case 2:
                Object[] objArr = {"", "", ""};
                return g3_2.w(defaultInstance, "", objArr);
            case 3:
                return new ScanConfig();
            case 4:
                return new ScanConfigBuilder(null);
            case 5:
                return defaultInstance;
        }
    }

    static {
        ScanConfig scanConfig = new ScanConfig();
        defaultInstance = scanConfig;
        g3_2.x(ScanConfig.class, scanConfig);
    }
}
